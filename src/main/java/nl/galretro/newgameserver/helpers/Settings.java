package nl.galretro.newgameserver.helpers;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

/**
 * A list of {@link Setting}s (a class that are named values with meta data that can be serialised to and from json too).
 */
public class Settings extends ArrayList<Settings.Setting> {

    /**
     * Fired with the changed Setting after any setting in this list changes. It runs after that
     * setting's own onChange.
     */
    public final Delegate<Delegate.CallbackWithParam<Setting>> onChange = new Delegate<Delegate.CallbackWithParam<Setting>>();

    /**
     * Represents a setting within the settings system.
     *
     * @param <T> Type of the value of Settings
     */
    public class Setting<T> {
        /**
         * An inner class, so setValue can reach Settings.this.onChange. Instances can only be
         * created through an enclosing Settings.
         */
        @JsonProperty
        public final String name;
        @JsonProperty
        public final String readableName;
        @JsonProperty
        public String helpMessage;
        @JsonIgnore
        public boolean sendToFrontEnd = true;

        @JsonProperty
        private boolean hideOnFrontEnd = false;

        @JsonProperty
        private T[] acceptedInputs;

        /**
         * True only when the value's class is Integer. A Double setting reports false here.
         */
        @JsonInclude
        public boolean getNumeric() {
            //noinspection unchecked
            return value.getClass().isAssignableFrom(Integer.class);
        }

        @JsonInclude
        public boolean getBoolean() {
            //noinspection unchecked
            return value.getClass().isAssignableFrom(Boolean.class);
        }

        @JsonIgnore
        public final Delegate<Delegate.Callback> onChange = new Delegate<Delegate.Callback>();

        @JsonIgnore
        private T value;
        @JsonIgnore
        public final T defaultValue;

        public Setting(T value, String name, String readableName) {
            // Rejecting null here keeps value non-null, which the getClass calls in getNumeric,
            // getBoolean and setValue depend on.
            if (value == null) {
                throw new RuntimeException("Default value for Setting " + name + " is null.");
            }
            this.defaultValue = value;
            this.value = value;
            this.name = name;
            this.readableName = readableName;
            // An empty array makes validate accept any value.
            this.acceptedInputs = (T[]) new Object[0];
        }

        public Setting(T value, String name, String readableName, boolean hideOnFrontEnd) {
            this(value, name, readableName);
            this.hideOnFrontEnd = hideOnFrontEnd;
        }

        public Setting(String name, String readableName, T... acceptedInputs) {
            // The first accepted input becomes the default. Passing no inputs fails with an index
            // error.
            this(acceptedInputs[0], name, readableName);
            this.acceptedInputs = acceptedInputs;
        }

        /**
         * Checks the validity of a given parameter for this Setting<br/>
         * Any value is valid when there are no accepted inputs.
         *
         * @param value Value to check
         * @return Whether value is valid
         */
        public boolean validate(T value) {
            if (acceptedInputs.length == 0) {
                return true;
            }

            for (T acceptedInput : acceptedInputs) {
                // Uses value.equals, so a null value would throw. setValue rejects null before
                // calling this.
                if (value.equals(acceptedInput)) {
                    return true;
                }
            }
            return false;
        }


        @JsonIgnore
        public T getValue() {
            return value;
        }

        /**
         * Sets the value of this Setting<br/>
         * Literally by storing value in value after validation and calling the onChange method after setting the value,
         * if the new value is different from the old value.
         *
         * @throws InvalidObjectException If the value is null, of the wrong type or not accepted
         */
        public synchronized void setValue(Object value) throws InvalidObjectException {
            String names = "\"" + readableName + "\" (" + name + ")";
            if (value == null) {
                throw new InvalidObjectException("null waarde gegeven voor: " + names);
            }

            @SuppressWarnings("unchecked") Class thisClass = this.value.getClass();
            try {
                // Strings are converted according to the current value's class. Boolean.valueOf
                // gives false for anything except "true" in any case, so "yes" becomes false
                // without an error.
                if (value instanceof String) {
                    String str = (String) value;
                    if (thisClass.isAssignableFrom(Integer.class)) {
                        value = Integer.valueOf(str);
                    } else if (thisClass.isAssignableFrom(Boolean.class)) {
                        value = Boolean.valueOf(str);
                    } else if (thisClass.isAssignableFrom(Double.class)) {
                        value = Double.valueOf(str);
                    }
                }
            } catch (NumberFormatException e) {
                throw new InvalidObjectException("Waarde gegeven voor " + names + " is geen getal");
            }

            // The class must match exactly: a Long given for an Integer setting is rejected, with
            // no widening.
            if (!value.getClass().equals(thisClass)) {
                throw new InvalidObjectException("Waarde gegeven voor " + names + " is niet een " + this.value.getClass().getSimpleName() + " maar een " + value.getClass().getSimpleName());
            }

            if (!this.validate((T) value)) {
                throw new InvalidObjectException("Ongeldige waarde gegeven voor: " + names);
            }


            // An equal value returns early, so no listeners fire.
            if (this.value.equals(value)) {
                return;
            }
            this.value = (T) value;
            // The setting's own listeners run first, then the listeners of the whole list.
            this.onChange.notifyAll(object -> object.callback());
            Settings.this.onChange.notifyAll(object -> object.callback(this));
        }

        /**
         * Checks whether the current value of this Setting is equal to the default value.
         */
        public boolean isDefault() {
            return this.defaultValue.equals(this.value);
        }
    }

    /**
     * Returns the setting so it can be assigned to a field in the same step as adding it.
     */
    protected <T> Setting<T> add(Setting<T> s) {
        super.add(s);
        return s;
    }

    /**
     * Stores all properties of these Settings inside a Properties object
     *
     * @return A Properties object representing these Settings
     */
    public Properties toProperties(boolean includeBackendOnlySettings) {
        // Values are stored as toString() text. Only sendToFrontEnd filters the entries here;
        // hideOnFrontEnd does not.
        Properties props = new Properties();

        for (Setting s : this) {
            if (s.sendToFrontEnd || includeBackendOnlySettings) {
                props.setProperty(s.name, s.value.toString());
            }
        }

        return props;
    }

    /**
     * Changes the existing properties of these Settings based on the properties given in a {@link Properties} object.
     *
     * @param p A {@link Properties} object to construct new Settings properties from.
     * @throws InvalidObjectException If one of the properties in p represents an invalid value for the property it corresponds to.
     */
    public void fromProperties(Properties p) throws InvalidObjectException {
        // Keys that match no setting are ignored. The first invalid value throws, and settings
        // changed before it keep their new values. Properties iteration order is unspecified.
        for (Map.Entry<Object, Object> entry : p.entrySet()) {
            for (Setting setting : this) {
                if (setting.name.equals(entry.getKey())) {
                    setting.setValue(entry.getValue());
                }
            }
        }
    }

    /**
     * Serialises these settings to json
     *
     * @return Json representation of these settings
     */
    @JsonValue
    public ObjectNode toJson() {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode settings = mapper.createObjectNode();

        // "values" holds only front-end settings, as strings. "descriptions" holds each such
        // Setting serialised through its Jackson annotations.
        settings.set("values", mapper.valueToTree(this.toProperties(false)));
        ObjectNode descriptions = settings.putObject("descriptions");
        for (Setting setting : this) {
            if (setting.sendToFrontEnd) {
                descriptions.put(setting.name, mapper.valueToTree(setting));
            }
        }
        return settings;
    }
}
