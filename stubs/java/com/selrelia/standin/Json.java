/*
 * Stand-in for the app's backend sign-in and payment service, which can't be had here.
 * This file: the lenient reader for the app's flat "jsonStr" objects and a small JSON writer.
 */
package com.selrelia.standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

    private Json() {
    }

    /**
     * Reads the flat object BaseActivity.getHttpString builds. Lenient: raw control characters are
     * kept, a text cut short after a null value ({"a":"1"," ) keeps the complete pairs before the cut,
     * bare tokens (numbers, true, null) are read as text and null is dropped. The six characters
     * \u0022 that the app writes for a quote are turned back into a quote.
     */
    static Map<String, String> parseFlat(String s) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (s == null) {
            return map;
        }
        int[] pos = { skip(s, 0) };
        if (pos[0] >= s.length() || s.charAt(pos[0]) != '{') {
            return map;
        }
        pos[0]++;
        while (true) {
            pos[0] = skip(s, pos[0]);
            if (pos[0] >= s.length() || s.charAt(pos[0]) != '"') {
                return map;
            }
            String key = readString(s, pos);
            pos[0] = skip(s, pos[0]);
            if (key == null || pos[0] >= s.length() || s.charAt(pos[0]) != ':') {
                return map;
            }
            pos[0] = skip(s, pos[0] + 1);
            if (pos[0] >= s.length()) {
                return map;
            }
            String value;
            if (s.charAt(pos[0]) == '"') {
                value = readString(s, pos);
                if (value == null) {
                    return map;
                }
                value = value.replace("\\u0022", "\"");
            } else {
                int start = pos[0];
                while (pos[0] < s.length() && ",}".indexOf(s.charAt(pos[0])) < 0) {
                    pos[0]++;
                }
                value = s.substring(start, pos[0]).trim();
                if (pos[0] >= s.length() || "null".equals(value)) {
                    value = null;
                }
            }
            if (value != null && !map.containsKey(key)) {
                map.put(key, value);
            }
            pos[0] = skip(s, pos[0]);
            if (pos[0] >= s.length() || s.charAt(pos[0]) != ',') {
                return map;
            }
            pos[0]++;
        }
    }

    private static int skip(String s, int i) {
        while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t' || s.charAt(i) == '\r'
                || s.charAt(i) == '\n')) {
            i++;
        }
        return i;
    }

    /** Reads a quoted string at pos[0]; null when the text ends before the closing quote. */
    private static String readString(String s, int[] pos) {
        StringBuilder sb = new StringBuilder();
        int i = pos[0] + 1;
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c == '"') {
                pos[0] = i;
                return sb.toString();
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (i >= s.length()) {
                return null;
            }
            char e = s.charAt(i++);
            switch (e) {
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    if (i + 4 > s.length()) {
                        return null;
                    }
                    try {
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    } catch (NumberFormatException ex) {
                        sb.append('u');
                    }
                    break;
                default: sb.append(e);
            }
        }
        return null;
    }

    /** Writes maps as objects, lists as arrays and everything else as a string (null as ""). */
    static String write(Object v) {
        StringBuilder sb = new StringBuilder();
        append(sb, v);
        return sb.toString();
    }

    private static void append(StringBuilder sb, Object v) {
        if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                append(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            List<?> list = (List<?>) v;
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                append(sb, list.get(i));
            }
            sb.append(']');
        } else {
            quote(sb, v == null ? "" : String.valueOf(v));
        }
    }

    static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }
}
