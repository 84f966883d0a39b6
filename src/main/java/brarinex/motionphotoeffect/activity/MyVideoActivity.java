/*
 * Lists the app's saved videos in a grid and lets the user play or delete them. onCreate starts an
 * interstitial ad load, sets up the shared ImageLoader, then runs Display_Grid. Display_Grid
 * queries MediaStore for videos whose path contains the images_folder string and keeps only rows
 * whose file still exists. It puts them into the static mItems list behind a MyVideoGridAdapter.
 * confirmDelete and callIntent are public entry points that take a path or URL plus a grid
 * position, one to delete a video and one to open it in VideoViewActivity.
 */
package brarinex.motionphotoeffect.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import brarinex.motionphotoeffect.R;
import brarinex.motionphotoeffect.adapter.CreatedGridviewItem;
import brarinex.motionphotoeffect.adapter.MyVideoGridAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyVideoActivity extends Activity {
	GridView gridView;
	/**
	 * Static, so other classes can reach the current list, but it is replaced with a new empty
	 * list in every onCreate.
	 */
	public static List<CreatedGridviewItem> mItems;
	MyVideoGridAdapter adapter;
	Cursor cursor;
	ImageLoader imageLoader;
	ImageView backButton;
	private InterstitialAd interstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myvideo);
		showFbFullAd();
		// A fresh list is created before Display_Grid appends to it, so reopening the screen does
		// not duplicate earlier entries.
		mItems = new ArrayList<CreatedGridviewItem>();
		gridView = findViewById(R.id.list);
		backButton = findViewById(R.id.btnbackpress1);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Must run before Display_Grid builds the adapter, so the ImageLoader singleton is
		// configured before the grid asks for any thumbnails.
		initImageLoader();
		Display_Grid();
	}

	private void initImageLoader() {
		// RGB_565 stores 2 bytes per pixel instead of 4, halving thumbnail memory; images fade in
		// over 400 ms, and WeakMemoryCache lets the garbage collector reclaim cached bitmaps.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(400)).build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).memoryCache(new WeakMemoryCache())
				.defaultDisplayImageOptions(defaultOptions).build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
	}

	public void Display_Grid() {
		String projection[] = { MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.DISPLAY_NAME,
				MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION,
				MediaStore.Video.Media.DATE_ADDED };
		// The LIKE pattern is the folder string wrapped in %, so it matches any path that contains
		// the folder name anywhere; rows come back with the highest _ID first.
		cursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				projection, MediaStore.Images.Media.DATA + " like ? ",
				new String[] { "%" + getResources()
						.getString(R.string.images_folder) + "%" },
				MediaStore.Video.Media._ID + " DESC");
		cursor.moveToFirst();
		// moveToFirst returns false on an empty result, so the loop is skipped and the adapter
		// gets an empty list.
		if (cursor.moveToFirst()) {
			do {
				// Builds the row's content URI by appending its ID, for example
				// EXTERNAL_CONTENT_URI plus "/42".
				Uri uri = Uri.withAppendedPath(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						getVideoId(cursor));
				String title = cursor
						.getString(cursor
								.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
				// Each row costs an extra query to resolve its file path; rows whose file is gone
				// from disk are left out, so deleted files that are still indexed never appear.
				if (new File(
						getRealPathFromURI(getApplicationContext(), uri))
						.exists()) {
					mItems.add(new CreatedGridviewItem(
							title,
							uri.toString(),
							getRealPathFromURI(getApplicationContext(), uri)));
				}
			} while (cursor.moveToNext());
		}
		adapter = new MyVideoGridAdapter(this, mItems);
		gridView.setAdapter(adapter);
	}

	/**
	 * Converts the numeric _ID to a string through concatenation, so 42L becomes "42".
	 */
	private String getVideoId(Cursor videoCursor) {
		return videoCursor.getLong(videoCursor
				.getColumnIndexOrThrow(MediaStore.Video.Media._ID)) + "";
	}


	/**
	 * Looks up the DATA column for a single content URI and returns the first row's path; the
	 * finally block closes the cursor even when a column lookup or read throws.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null,
					null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Asks for confirmation first. On YES, the adapter entry at position is removed only when
	 * File.delete succeeds, so position must be that item's current index in the adapter.
	 */
	public void confirmDelete(final String path, final int position) {
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Confirm !!!");
		alertDialog.setMessage("Are you sure to delete this video?");
		alertDialog.setPositiveButton("YES",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							File fdelete = new File(path);
							if (fdelete.exists()) {
								if (fdelete.delete()) {
									adapter.remove(position);
									adapter.notifyDataSetChanged();
								}
							}

							// The scan and the broadcast run whether or not the delete succeeded,
							// so the media index rechecks the path and can drop its entry for a
							// removed file.
							MediaScannerConnection
									.scanFile(
											getApplicationContext(),
											new String[] { fdelete
													.getAbsolutePath() },
											null, null);
							getApplicationContext()
									.sendBroadcast(
											new Intent(
													Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
													Uri.fromFile(fdelete)));
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(),
									"Unable To delete video",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		alertDialog.setNegativeButton("NO",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		alertDialog.show();
	}

	/**
	 * Opens the player with request code 123. The video string is passed unchanged as the
	 * "videourl" extra.
	 */
	public void callIntent(String video, int position) {
		Intent i = new Intent(this, VideoViewActivity.class);
		i.putExtra("videourl", video);
		i.putExtra("fromactivity", "other");
		i.putExtra("pos", "pos");
		startActivityForResult(i, 123);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onDestroy() {
		interstitialAd.destroy();
		super.onDestroy();
	}

	/**
	 * The listener shows the ad as soon as it finishes loading. loadAd only starts the request,
	 * and failures are ignored in onError.
	 */
	private void showFbFullAd() {
		interstitialAd = new InterstitialAd(this, getString(R.string.fb_inter));
		// Set a listener to get notified on changes or when the user interact
		// with the ad.
		interstitialAd.setAdListener(new InterstitialAdListener() {
			@Override
			public void onError(Ad ad, AdError adError) {
				// Ad failed to load
			}

			@Override
			public void onAdLoaded(Ad ad) {
				// Interstitial ad is loaded and ready to be displayed
				// Check if interstitialAd has been loaded successfully
				if (interstitialAd == null || !interstitialAd.isAdLoaded()) {
					return;
				}
				// Show the ad
				interstitialAd.show();
			}

			@Override
			public void onAdClicked(Ad ad) {
				// Ad clicked callback
			}

			@Override
			public void onLoggingImpression(Ad ad) {
				// Ad impression logged callback
			}

			@Override
			public void onInterstitialDisplayed(Ad ad) {
			}

			@Override
			public void onInterstitialDismissed(Ad ad) {
			}
		});

		interstitialAd.loadAd();
	}

}
