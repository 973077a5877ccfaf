/*
 * Static readers that take a typed value from a NightConfig Config at a path. They return a
 * fallback, or null for the optional integer, when the config is null or the path is absent. On a
 * wrong type or unusable value, each reader appends a warning Component, built from a message key
 * and arguments, to the caller's list and returns the fallback. This lets a caller gather every
 * problem in one pass without failing.
 */
package com.solvezo.wdl.config;

import com.electronwill.nightconfig.core.Config;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

public final class ConfigReadUtil {
    private ConfigReadUtil() {
    }

    /**
     * Matching ignores case and surrounding spaces, so " creative " becomes CREATIVE. A non-string
     * value and a name with no matching constant each add a different warning. The fallback must
     * be non-null whenever a warning is raised, because its name goes into the message.
     */
    public static <E extends Enum<E>> E readEnum(
            Config config,
            String path,
            Class<E> enumType,
            E fallback,
            String displayPath,
            List<Component> warnings
    ) {
        if (config == null || !config.contains(path)) {
            return fallback;
        }

        Object rawValue = config.get(path);
        if (!(rawValue instanceof String stringValue)) {
            warnings.add(Component.m_237110_(
                    "message.solvezo.config_warning.invalid_type",
                    displayPath,
                    "string",
                    fallback.name()
            ));
            return fallback;
        }

        // Locale.ROOT keeps upper-casing independent of the server's default locale.
        String normalized = stringValue.trim().toUpperCase(Locale.ROOT);
        try {
            return Enum.valueOf(enumType, normalized);
        } catch (IllegalArgumentException exception) {
            warnings.add(Component.m_237110_(
                    "message.solvezo.config_warning.unsupported_mode",
                    displayPath,
                    stringValue,
                    fallback.name()
            ));
            return fallback;
        }
    }

    public static boolean readBoolean(
            Config config,
            String path,
            boolean fallback,
            String displayPath,
            List<Component> warnings
    ) {
        if (config == null || !config.contains(path)) {
            return fallback;
        }

        Object rawValue = config.get(path);
        // Only a real Boolean is accepted, so a string such as "true" falls through to the type
        // warning.
        if (rawValue instanceof Boolean booleanValue) {
            return booleanValue;
        }

        warnings.add(Component.m_237110_(
                "message.solvezo.config_warning.invalid_type",
                displayPath,
                "boolean",
                String.valueOf(fallback)
        ));
        return fallback;
    }

    /**
     * Returns null for absent or bad values, so null means the setting is omitted. Any Number is
     * accepted if its value is a whole number within the inclusive bounds.
     */
    public static Integer readOptionalBoundedInt(
            Config config,
            String path,
            int minInclusive,
            int maxInclusive,
            String displayPath,
            List<Component> warnings
    ) {
        if (config == null || !config.contains(path)) {
            return null;
        }

        Object rawValue = config.get(path);
        if (!(rawValue instanceof Number number)) {
            warnings.add(Component.m_237110_(
                    "message.solvezo.config_warning.invalid_type",
                    displayPath,
                    "integer",
                    "omitted"
            ));
            return null;
        }

        double doubleValue = number.doubleValue();
        long integralValue = number.longValue();
        // A fractional or non-finite value fails here. For 2.5, doubleValue is 2.5 and longValue
        // is 2, and they differ. A whole-valued double such as 4.0 passes.
        if (!Double.isFinite(doubleValue) || doubleValue != integralValue) {
            warnings.add(Component.m_237110_(
                    "message.solvezo.config_warning.out_of_range",
                    displayPath,
                    String.valueOf(rawValue),
                    minInclusive,
                    maxInclusive,
                    "omitted"
            ));
            return null;
        }

        // The range is checked on the long before the int cast, so a value such as 3000000000
        // cannot wrap into range.
        if (integralValue < minInclusive || integralValue > maxInclusive) {
            warnings.add(Component.m_237110_(
                    "message.solvezo.config_warning.out_of_range",
                    displayPath,
                    String.valueOf(rawValue),
                    minInclusive,
                    maxInclusive,
                    "omitted"
            ));
            return null;
        }

        return (int) integralValue;
    }
}
