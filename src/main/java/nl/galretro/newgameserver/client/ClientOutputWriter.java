/*
 * Formats server replies for a line-based text protocol. Each message is one line that starts with
 * SVR and a data type, followed by a raw string, a bracketed list of quoted strings, or a
 * brace-delimited map with quoted values.
 */
package nl.galretro.newgameserver.client;

import java.io.PrintWriter;
import java.util.ArrayList;

import nl.galretro.newgameserver.CompositionRoot;

public class ClientOutputWriter {
    private final PrintWriter output;

    public ClientOutputWriter(PrintWriter output) {
        this.output = output;
        // The welcome line is sent as soon as the writer is created, before any command is read.
        if (output != null) {
            output.println(CompositionRoot.globalSettings.gameServerWelcomeMessage.getValue());
        }
    }

    public void print(String dataType, String data) {
        var out = "SVR " + dataType + " " + data;
        output.println(out);
    }

    /**
     * Quotes each item and joins the items with commas: items a and b with type T print SVR T
     * ["a", "b"], and an empty list prints SVR T [].
     */
    public void print(String dataType, ArrayList<String> data) {
        var out = "SVR " + dataType + " [";

        ArrayList<String> processed = new ArrayList<>();
        data.forEach(item -> processed.add("\"" + item + "\""));

        out += String.join(", ", processed) + "]";
        output.println(out);
    }

    public void print(String dataType, KeyValueArray data) {
        var out = "SVR " + dataType + " {";

        ArrayList<String> processed = new ArrayList<>();
        // Keys stay unquoted and values are quoted, so key n with value x gives {n: "x"}.
        data.forEach(item -> processed.add(item.key + ": \"" + item.value + "\""));

        out += String.join(", ", processed) + "}";
        output.println(out);
    }

    public static class KeyValueArray extends ArrayList<KeyValue> {
        public void add(String key, String value) {
            add(new KeyValue(key, value));
        }
    }

    public static class KeyValue {
        public String key;
        public String value;

        public KeyValue(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

}
