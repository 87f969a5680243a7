/*
 * Walks a copied argument array with one cursor shared by nextOption and getRequiredValue. Callers
 * therefore alternate: nextOption names an option, then getRequiredValue consumes its value when
 * that option takes one. getOptionOriginalForm keeps the last option as typed, for error messages.
 * Any argument without a leading dash where an option is expected is an error.
 */
package com.huawei.provision.lib.parametertools;

import java.util.Optional;

/**
 * Reads options given as {@code --name value} or {@code -name value}.
 */
public class OptionsParser {
    private final String[] params;

    /**
     * The cursor into params, advanced by both nextOption and getRequiredValue.
     */
    private int index;

    private String optionOriginalForm;

    /**
     * Instantiates a parser over the given arguments.
     *
     * @param params arguments
     */
    public OptionsParser(String[] params) {
        // The copy keeps later changes to the caller's array from affecting parsing.
        this.params = params.clone();
    }

    /**
     * The name of the next option, without its dashes, or empty when no argument is left.
     *
     * @return option name
     * @throws OptionsException if the next argument is no option
     */
    public Optional<String> nextOption() throws OptionsException {
        if (index >= params.length) {
            return Optional.empty();
        }
        String param = params[index++];
        // A lone "-" or "--" is rejected because it would yield an empty name.
        if (!param.startsWith("-") || "-".equals(param) || "--".equals(param)) {
            throw new OptionsException("Unexpected parameter: " + param + ". See --help for supported options.");
        }
        optionOriginalForm = param;
        // Two dashes are stripped when present, otherwise one: "--in" and "-in" both give "in",
        // while "---in" gives "-in".
        return Optional.of(param.substring(param.startsWith("--") ? 2 : 1));
    }

    /**
     * The last option as it was given, dashes included.
     *
     * @return option as given
     */
    public String getOptionOriginalForm() {
        return optionOriginalForm;
    }

    /**
     * The value that follows the last option.
     *
     * @param description what the value is, for the error message
     * @return value
     * @throws OptionsException if no value follows
     */
    public String getRequiredValue(String description) throws OptionsException {
        // A cursor past the end means the value is missing. The message names the option as typed,
        // for example "Input file required after --in!".
        if (index >= params.length) {
            throw new OptionsException(description + " required after " + optionOriginalForm + "!");
        }
        return params[index++];
    }

    /**
     * Thrown for arguments that can't be read as options.
     */
    public static class OptionsException extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * Instantiates a new options exception.
         *
         * @param message the message
         */
        public OptionsException(String message) {
            super(message);
        }
    }
}
