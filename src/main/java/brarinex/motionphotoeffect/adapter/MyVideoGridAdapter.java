/*
 * Supplies a grid of created videos from a list the caller passes in, inflating one card per
 * position with a thumbnail, a name and share, delete and open actions. The adapter keeps the list
 * by reference, so remove() changes the caller's list too, and nothing here calls
 * notifyDataSetChanged. Delete and open taps are passed back to the hosting context, with the
 * item's file path and position.
 */
package brarinex.motionphotoeffect.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import brarinex.motionphotoeffect.R;
import brarinex.motionphotoeffect.activity.MyVideoActivity;

import java.io.File;
import java.util.List;

public class MyVideoGridAdapter extends BaseAdapter {
    private Context mContext;

    private List<CreatedGridviewItem> mItems;
    LayoutInflater inflater;
    ImageLoader imageLoader;
    private DisplayImageOptions options;

    public MyVideoGridAdapter(Context context, List<CreatedGridviewItem> items) {
        inflater = LayoutInflater.from(context);
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only removes the entry from the shared list; the grid shows the change once the caller
     * invokes notifyDataSetChanged.
     */
    public void remove(int position) {
        mItems.remove(position);
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {

        // A fresh card is inflated on every call instead of recycling convertView, and the holder
        // is attached as the view's tag.
        final View view = inflater.inflate(R.layout.card_layout, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.container = view.findViewById(R.id.l1);
        viewHolder.iconImage = view.findViewById(R.id.imageViewIcon);
        viewHolder.nameText = view.findViewById(R.id.textViewName);
        viewHolder.deleteButton = view.findViewById(R.id.deleteIcon);
        viewHolder.shareButton = view.findViewById(R.id.shareIcon);
        view.setTag(viewHolder);
        final CreatedGridviewItem item = mItems.get(position);
        // Thumbnails are cached in memory and on disk, stretched exactly to the ImageView, loaded
        // after a 100 ms delay and drawn with a corner radius of 0. An empty URI shows the accent
        // colour.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.color.colorAccent)
                .cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.ARGB_8888).delayBeforeLoading(100)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();

        imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(item.video_uri,
                viewHolder.iconImage,options);


        // replace removes every occurrence of ".mp4", so "clip.mp4" is shown as "clip".
        viewHolder.nameText.setText(item.video_name.replace(".mp4",""));

        viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share text is the app name followed by the my_url string, with the package
                // name appended directly after the URL.
                String app_name = "Download:- " + mContext.getResources().getString(R.string.app_name) + "From This Link:-" +  mContext.getResources().getString(R.string.my_url) + mContext.getPackageName();
                // getUriForFile needs a FileProvider declared with the authority package name plus
                // ".provider", and it throws IllegalArgumentException for a path outside that
                // provider's configured roots.
                Uri photoURI = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider",
                        new File(item.video_original_path));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, app_name);
                intent.setType("text/plain");
                intent.setType("video/*");
                intent.putExtra(Intent.EXTRA_STREAM,photoURI);
                mContext.startActivity(Intent.createChooser(intent, "Share Using"));
            }
        });
        // Delete and open both cast the context to MyVideoActivity, so the adapter must be created
        // with that activity or a tap throws ClassCastException. The position passed is the one
        // captured when this card was inflated.
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("","btn press");
                ((MyVideoActivity)mContext).confirmDelete(item.video_original_path,position);
            }
        });
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((MyVideoActivity)mContext).callIntent(item.video_original_path,position);
            }
        });
        return view;
    }

    /**
     * Groups the card's child views found in getView.
     */
    private static class ViewHolder {
        LinearLayout container;
        ImageView iconImage;
        ImageView deleteButton;
        TextView nameText;
        ImageView shareButton;
    }
}
