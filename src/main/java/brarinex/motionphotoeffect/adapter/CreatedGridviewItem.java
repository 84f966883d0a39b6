/*
 * Immutable record of one created video: the name shown in the grid, a URI string the adapter
 * loads as its thumbnail, and the file path used when sharing, deleting or opening it.
 */
package brarinex.motionphotoeffect.adapter;

public class CreatedGridviewItem {


    public CreatedGridviewItem(String video_name, String video_uri, String video_original_path) {
        this.video_name = video_name;
        this.video_uri = video_uri;
        this.video_original_path = video_original_path;
    }

    public final String video_name;
    public final String video_uri;
    public final String video_original_path;


}
