/*
 * Lets the user choose a project's output duration and resolution, then renders the project to an
 * mp4 and opens it in VideoViewActivity. onCreate reloads the project from ProjectStore by the ID
 * in the intent. Two seek bars write the duration and resolution into that Project as they move,
 * and save it to the store when the user releases them. The save button shows a non-cancelable
 * loading dialog and calls startSaving. startSaving configures a Save object and runs it with the
 * output path and a logo bitmap, and its callbacks hide the dialog. A running Save is handed
 * across configuration changes through onRetainCustomNonConfigurationInstance and picked up again
 * at the end of onCreate.
 */
package brarinex.motionphotoeffect.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wang.avi.AVLoadingIndicatorView;

import brarinex.motionphotoeffect.R;
import brarinex.motionphotoeffect.Utils.Project;
import brarinex.motionphotoeffect.Utils.ProjectStore;
import brarinex.motionphotoeffect.draw.Do;
import brarinex.motionphotoeffect.draw.Save;
import brarinex.motionphotoeffect.draw.Utils;
import brarinex.splash.activity.SplashActivity;

import java.io.File;
import java.text.NumberFormat;

public class SetResolutionActivity extends AppCompatActivity {

	public static String PROJECT_EXTRA = "PROJETO";
	/**
	 * Resolution bounds in pixels for the longer side; MID_RESOLUTION works out to (600 + 1080) /
	 * 2 = 840.
	 */
	public static int MAX_RESOLUTION = 1080;
	public static int MIN_RESOLUTION = 600;
	public static int MID_RESOLUTION = (MIN_RESOLUTION + MAX_RESOLUTION) / 2;
	/**
	 * Static so other code can reach the progress label inside the loading dialog; it is set in
	 * onCreate and cleared in onDestroy.
	 */
	public static TextView tvProgress;
	private LinearLayout topLayout;
	private LinearLayout bottomLayout;
	private SeekBar tempoSeekBar;
	private NumberFormat numberFormat;
	private TextView tempoText;
	private SeekBar resolutionSeekBar;
	private TextView statusText;
	private Save videoSaver;
	/**
	 * Obtained in a field initializer, so it is requested during construction, before onCreate
	 * runs.
	 */
	private ProjectStore helper = ProjectStore.getInstance(this);
	private Project projectInfo;

	private Button saveButton;

	private TextView resolutionText;
	private Dialog customDialog;
	/**
	 * The project's longer side, capped at 1080 and rounded up to an even number; see onCreate.
	 */
	private float idealSize;
	private AVLoadingIndicatorView loadingIndicator;

	private void setupEmpty() {

	}

	private void applyAccentColor(boolean erro) {

		@SuppressWarnings("deprecation")

		ColorStateList accentColor = AppCompatResources.getColorStateList(this,
				R.color.colorAccent);
		if (!erro)
			accentColor = AppCompatResources.getColorStateList(this,
					R.color.colorPrimary);

	}

	/**
	 * Highlights the ideal-size label in the accent color only when the chosen resolution equals
	 * idealSize exactly, and uses the primary color otherwise.
	 */
	private void updateIdealSizeColor(int progress) {
		TextView idealSizeView = findViewById(R.id.txTamanhoIdeal);
		if (progress == (int) idealSize) {
			idealSizeView.setTextColor(Utils.getColor(this, R.color.colorAccent));
		} else {
			idealSizeView.setTextColor(Utils.getColor(this, R.color.colorPrimary));
		}

	}

	/**
	 * Touch-outside finishing and sensor rotation are switched off for the duration of the render;
	 * onSaveError turns them back on.
	 */
	private void startSaving(final boolean comPropaganda) {
		setFinishOnTouchOutside(false);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		videoSaver = new Save(this, projectInfo);
		videoSaver.setDuration(projectInfo.getDuration());
		videoSaver.setSize(projectInfo.getResolution());
		videoSaver.setOverlayEnabled(comPropaganda);
		// The output is written as <output folder>/<project name>.mp4, with the folder derived
		// from the images_folder string.
		File file = new File(Utils.getOutputFolder(
				getResources().getString(R.string.images_folder)).getPath()
				+ "/" + projectInfo.getName() + ".mp4");
		videoSaver.setCallback(new Save.SaveListener() {
			SetResolutionActivity activity = SetResolutionActivity.this;

			@Override
			public void onFrameCountReady(int frames) {
				if (comPropaganda && Do.getInstance() == null) {
					Log.i("PROGRESSO", "INICIOU");
				} else {
					Log.i("PROGRESSO", "INICIOU");
				}
			}

			@Override
			public void onSaveComplete(File result) {

				// Clearing videoSaver means onRetainCustomNonConfigurationInstance returns null
				// after a finished render. The player is opened with request code 123, which
				// onActivityResult handles.
				customDialog.hide();
				activity.videoSaver = null;
				Log.i("PROGRESSO", "SALVOU");
				Log.println(Log.ASSERT, "videovideovideo", result.getAbsolutePath());
				Intent i = new Intent(getApplicationContext(),
						VideoViewActivity.class);
				i.putExtra("videourl", result.getAbsolutePath());
				startActivityForResult(i,123);
			}

			@Override
			public void onSaveError(final String message) {
				// Posted through runOnUiThread so the dialog and toast work whichever thread
				// reports the error.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						customDialog.hide();
						Toast.makeText(SetResolutionActivity.this, message,
								Toast.LENGTH_LONG).show();
					}
				});
				// Restores touch-outside finishing and sensor rotation so the user can leave or
				// rotate after a failed render.
				activity.setFinishOnTouchOutside(true);
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}

			@Override
			public void onFrameSaved(int prog) {

			}
		});

		// The drawable is decoded on every save and passed to execute together with the output
		// path.
		Bitmap logo = BitmapFactory.decodeResource(getResources(),
				R.drawable.motion, null);
		videoSaver.execute(file.getPath(), logo);

	}

	/**
	 * Dismisses the Save object's progress dialog before handing it to the new activity instance;
	 * returns null when no render is in progress.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		if (videoSaver != null) {
			videoSaver.dismissProgressDialog();
		}
		return videoSaver;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Set Resolution");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setresolution);
		setupEmpty();
		statusText = findViewById(R.id.txStatusPropaganda);

		if (Do.getInstance() == null) {
			Do.create(this);
		}

		// Only the ID of the parceled project is used; the full record is loaded again from the
		// store and prepared before any value is read.
		projectInfo = getIntent().getParcelableExtra(PROJECT_EXTRA);
		projectInfo = helper.getProject(projectInfo.getId());
		projectInfo.prepare(this, helper);

		// The duration seek bar is inverted: duration in ms = 10000 - progress
		tempoSeekBar = findViewById(R.id.seekTempoSave);
		// Progress runs from 0 to 8000, so durations range from 10000 ms at 0 down to 2000 ms at
		// 8000, and TempoSeekListener refuses anything shorter than 6000 ms.
		tempoSeekBar.setMax(8000);
		tempoText = findViewById(R.id.txTempoSave);
		tempoSeekBar
				.setOnSeekBarChangeListener(new TempoSeekListener(this));
		numberFormat = NumberFormat.getInstance();
		numberFormat.setMaximumFractionDigits(1);
		int projectTime = projectInfo.getDuration();
		// Raises a short project to 6 s so the initial progress is at most 4000; for example, a
		// 5000 ms project starts at progress 4000.
		if (projectTime < 6000) {
			projectTime = 6000;
		}
		// SeekBar only reports a change when the value differs. Stepping through 1 and 2 makes the
		// listener run for the real target too, even when it is 0, 1 or 2, so the label and
		// project are always filled in.
		tempoSeekBar.setProgress(1);
		tempoSeekBar.setProgress(2);
		tempoSeekBar.setProgress(10000 - projectTime);

		resolutionSeekBar = findViewById(R.id.seekResolucaoSave);
		// The range is 0 to 480, and progress + 600 gives the resolution in pixels.
		resolutionSeekBar.setMax(MAX_RESOLUTION - MIN_RESOLUTION);
		resolutionText = findViewById(R.id.txResolucaoSave);
		resolutionSeekBar
				.setOnSeekBarChangeListener(new ResolutionSeekListener(this));
		// For example, a 1920x1080 project gives min(1920, 1080) = 1080, and a 721x500 project
		// gives 721, which is then rounded up to 722.
		idealSize = Math.min(
				Math.max(projectInfo.getHeight(), projectInfo.getWidth()),
				MAX_RESOLUTION);
		idealSize = idealSize % 2 == 0 ? idealSize : idealSize + 1;


		// The translucent, non-cancelable dialog stays up until one of the save callbacks hides
		// it.
		customDialog = new Dialog(
				SetResolutionActivity.this,
				android.R.style.Theme_Translucent
		);


		customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		customDialog.setCancelable(false);
		customDialog.setCanceledOnTouchOutside(false);
		customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		customDialog.setContentView(R.layout.custom_dialog);


		loadingIndicator = customDialog.findViewById(R.id.avi);

		tvProgress = customDialog.findViewById(R.id.Progress);
		int videoSize = projectInfo.getResolution();

		// Same stepping as for the duration bar. A stored resolution of 720 gives progress 120,
		// and a value below 600 would be clamped by SeekBar to 0, which is 600 px.
		resolutionSeekBar.setProgress(1);
		resolutionSeekBar.setProgress(2);
		resolutionSeekBar.setProgress(videoSize - MIN_RESOLUTION);

		TextView tamanhoIdeal = findViewById(R.id.txTamanhoIdeal);
		tamanhoIdeal
				.setOnClickListener(new IdealSizeClickListener(this));

		saveButton = findViewById(R.id.btSalvar);
		saveButton.setOnClickListener(new SaveClickListener(this));

		setFinishOnTouchOutside(true);
		// After a rotation, the Save from the previous instance gets this activity as its context.
		// When wasCancelled() reports true, touch-outside finishing is disabled again and its
		// progress dialog is shown once more.
		Save videoSaver = (Save) getLastCustomNonConfigurationInstance();
		if (videoSaver != null) {
			this.videoSaver = videoSaver;
			this.videoSaver.setContext(this);
			if (videoSaver.wasCancelled()) {
				setFinishOnTouchOutside(false);
				this.videoSaver.showProgressDialog();
			}
		}

		applyAccentColor(false);

	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onDestroy() {
		tvProgress = null;
		super.onDestroy();
	}

	@SuppressLint("WrongConstant")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After the player returns, this screen passes RESULT_OK back and closes only when
		// SplashActivity.ishome is set.
		if (requestCode == 123) {
			if (SplashActivity.ishome) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	class SaveClickListener implements View.OnClickListener {
		final SetResolutionActivity activity;

		SaveClickListener(SetResolutionActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The loading dialog is shown before rendering starts. onSaveComplete or onSaveError
			// hides it.
			customDialog.show();

			this.activity.startSaving(false);
		}
	}

	class TempoSeekListener implements SeekBar.OnSeekBarChangeListener {
		final SetResolutionActivity activity;

		TempoSeekListener(SetResolutionActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
									  boolean fromUser) {
			// Progress above 4000 would mean less than 6 s, so the user is warned and the bar
			// snaps back to 4000, which is 6000 ms.
			if (10000 - progress < 6000) {
				Utils.showDurationLimitMessage(this.activity);
				activity.tempoSeekBar.setProgress(4000);
				return;
			}
			// With the max at 8000, the scaling reduces to the progress itself; for example,
			// progress 2500 gives 7500 ms, shown as "7.5" followed by the seconds string.
			activity.projectInfo
					.setDuration(10000 - Math.round(((float) progress / seekBar.getMax() * 8000)));
			activity.tempoText.setText(
					numberFormat.format(
							(float) activity.projectInfo.getDuration() / 1000)
							+ " " + activity.getResources().getString(R.string.seconds));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Only releasing the bar writes the duration to the store; values set while dragging
			// stay in memory.
			activity.projectInfo
					.save(activity.helper);
		}

	}

	class ResolutionSeekListener implements SeekBar.OnSeekBarChangeListener {
		final SetResolutionActivity activity;

		ResolutionSeekListener(SetResolutionActivity activity) {
			this.activity = activity;
		}

		public void onProgressChanged(SeekBar seekBar, int progress,
									  boolean fromUser) {
			// Because the max is 480, this works out to 600 + progress, and an odd value is bumped
			// up to even; for example, progress 121 gives 721, which becomes 722.
			int maxValue = MIN_RESOLUTION
					+ Math.round((float) progress / seekBar.getMax()
					* (MAX_RESOLUTION - MIN_RESOLUTION));
			if (maxValue % 2 != 0) {
				maxValue++;
			}

			// A landscape project shows the chosen size first, so 1920x1080 at 720 reads
			// "720x405". Otherwise the chosen size comes second, so 1080x1920 at 720 reads "405 x
			// 720".
			this.activity.resolutionText.setText(activity.projectInfo
					.getWidth() > activity.projectInfo.getHeight() ? maxValue + "x"
					+ Math.round(((float) activity.projectInfo.getHeight() / activity.projectInfo
					.getWidth()) * maxValue) : ""
					+ Math.round(((float) activity.projectInfo.getWidth() / activity.projectInfo
					.getHeight()) * maxValue)
					+ " x " + maxValue);
			this.activity.updateIdealSizeColor(maxValue);
			this.activity.projectInfo
					.setResolution(maxValue);
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			this.activity.projectInfo.save(activity.helper);
		}
	}

	class IdealSizeClickListener implements View.OnClickListener {
		final SetResolutionActivity activity;

		IdealSizeClickListener(SetResolutionActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Moves the bar to the ideal size, for example idealSize 1080 gives progress 480. This
			// fires ResolutionSeekListener, which updates the label, the color and the project.
			this.activity.resolutionSeekBar
					.setProgress(((int) idealSize) - MIN_RESOLUTION);
		}
	}

	/**
	 * Offers two choices in a dialog: the positive button shows the "unloaded" message, and the
	 * neutral button calls Utils.openProfessionalVersion.
	 */
	class RemoveLogoClickListener implements View.OnClickListener {
		SetResolutionActivity activity;

		@Override
		public void onClick(View v) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
					.setTitle(
							activity.getResources().getString(
									R.string.remove_logo))
					.setMessage(
							activity.getResources().getString(R.string.logo_ad))
					.setPositiveButton(R.string.save_video,
							new PositiveDialogListener(this))
					.setNeutralButton(R.string.confirm_professional,
							new NeutralDialogListener(this));
			dialog.create().show();
		}

		class PositiveDialogListener implements
				android.content.DialogInterface.OnClickListener {

			final RemoveLogoClickListener owner;

			PositiveDialogListener(RemoveLogoClickListener owner) {
				this.owner = owner;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(
						owner.activity,
						owner.activity.getResources().getString(
								R.string.unloaded), Toast.LENGTH_SHORT).show();
			}
		}

		class NeutralDialogListener implements
				android.content.DialogInterface.OnClickListener {

			final RemoveLogoClickListener owner;

			NeutralDialogListener(RemoveLogoClickListener owner) {
				this.owner = owner;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Utils.openProfessionalVersion(owner.activity);
			}
		}
	}

}
