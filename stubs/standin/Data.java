// Part of the stand-in server (see StandIn): the one plain data file that all stand-ins answer from.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-ins' data (data.txt beside this file): sections that start with "[name]", each a header
 * row of column names and then one row a record, the columns separated by "|"; "#" starts a comment
 * line. So the app's back end, the hotspot finder, the SDK's directory and Themis speak of the same
 * accounts and hotspots.
 */
final class Data {

    private final Map<String, List<Map<String, String>>> sections = new LinkedHashMap<>();

    static Data load(Path file) throws IOException {
        Data data = new Data();
        List<Map<String, String>> rows = null;
        String[] columns = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String text = line.trim();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            if (text.startsWith("[") && text.endsWith("]")) {
                rows = new ArrayList<>();
                data.sections.put(text.substring(1, text.length() - 1), rows);
                columns = null;
            } else if (columns == null) {
                columns = text.split("\\|", -1);
            } else {
                String[] values = text.split("\\|", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < columns.length; i++) {
                    row.put(columns[i].trim(), i < values.length ? values[i].trim() : "");
                }
                rows.add(row);
            }
        }
        return data;
    }

    /** The records of a section, in the file's order (empty where the file has no such section). */
    List<Map<String, String>> rows(String section) {
        return sections.getOrDefault(section, new ArrayList<>());
    }

    /** The first record of a section whose column holds the value, or null. */
    Map<String, String> find(String section, String column, String value) {
        for (Map<String, String> row : rows(section)) {
            if (value != null && value.equalsIgnoreCase(row.get(column))) {
                return row;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return Arrays.toString(sections.keySet().toArray());
    }
}
