/*
 * Registry of connected players, with lookup by name that ignores case and notifications on join
 * and leave. add and remove fire onPlayerJoined and onPlayerLeft while holding this object's
 * monitor, and clear empties the list without notifying anyone.
 */
package nl.galretro.newgameserver.game;

import java.util.ArrayList;

import nl.galretro.newgameserver.helpers.Delegate;

public class PlayerList {
    private final ArrayList<Player> list;
    public Delegate<Delegate.CallbackWithParam<Player>> onPlayerJoined = new Delegate<>();
    public Delegate<Delegate.CallbackWithParam<Player>> onPlayerLeft = new Delegate<>();

    public PlayerList() {
        this.list = new ArrayList<>();
    }

    public synchronized void add(Player player) {
        list.add(player);
        onPlayerJoined.notifyAll((o) -> o.callback(player));
    }

    public synchronized void remove(Player player) {
        list.remove(player);
        onPlayerLeft.notifyAll((o) -> o.callback(player));
    }

    public synchronized Player get(String name) {
        for (Player player : list) {
            // "Bob" and "bob" count as the same name, and the first match in join order is
            // returned.
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public synchronized void clear() {
        list.clear();
    }

    public synchronized boolean contains(String name) {
        return (get(name) != null);
    }

    public synchronized ArrayList<Player> getAll() {
        return list;
    }

    /**
     * A name is available only if no current player holds it in any letter case.
     */
    public boolean nameIsAvailable(String name) {
        return get(name) == null;
    }
}
