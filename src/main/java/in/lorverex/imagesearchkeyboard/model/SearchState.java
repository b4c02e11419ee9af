/*
 * Process-wide static search state: current results, the query text and the raw JSON results,
 * shared by any code that touches them.
 */
package in.lorverex.imagesearchkeyboard.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SearchState {
    public static final List<SearchModels.ImageItem> imageResults = new ArrayList<>();
    public static String searchQuery = "";
    public static JSONArray jsonResults = null;

}
