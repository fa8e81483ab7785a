/*
 * A guided-study screen for one item. It loads the image from the "img" extra with Glide, and
 * fills a GuideLinearLayout and a step list from the JSON in the "produces" extra. onCreate
 * creates MyHandler before initview, because the layout is given the handler there, then initDate
 * loads the image and parses the JSON. Messages with what 0 carry a string that MyHandler passes
 * to the layout on the main thread. The enlarge button opens a dialog with the same image, built
 * once and reused.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import edu.zenveza.learningmachineandroidapp.components.GuideLinearLayout;
import edu.zenveza.learningmachineandroidapp.word.R;

import app.util.AppUtils;

import app.cache.FullScreenDialog;
import app.prefs.UserSession;
import app.ui.GuideListAdapter;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.scilab.forge.jlatexmath.core.AjLatexMath;

public class GuideStudyActivityNew extends AppCompatActivity {
	
	private GuideLinearLayout guide_atlas;
	private ImageView amplify_img,guide_img;
	private ListView guide_step;
	private RelativeLayout goBack,lastbtn;
	private FullScreenDialog dialog;
	private String img;
	private Context mContext;
	private JSONObject stemProduces;
	private GuideStudyActivityNew.MyHandler handler;
	private String userId;
	
	private View.OnClickListener onClickListener;
	
	public GuideStudyActivityNew() {
		// The listener is built in the constructor, so it already exists when initview attaches it
		// to the three buttons.
		onClickListener = v -> handleClick(v);
	}

	private void initDate(String img) {
		Glide.with(mContext).load(img).into(guide_img);
		try {
			// If parsing fails, nothing is set. If only "nodes" is missing, the layout already
			// holds the object, but the list gets no adapter.
			stemProduces = new JSONObject(getIntent().getStringExtra("produces"));
			guide_atlas.setStemProduces(stemProduces);
			GuideListAdapter _adapter=new GuideListAdapter(mContext,stemProduces.getJSONArray("nodes"),this);
			guide_step.setAdapter(_adapter);
		} catch (JSONException e) {
			Log.e("StudyApp","exception",e);
		}
	}

	private void initview() {
		guide_img = (ImageView) findViewById(R.id.guide_img);
		amplify_img = (ImageView) findViewById(R.id.amplify_img);
		amplify_img.setOnClickListener(onClickListener);
		
		guide_atlas = (GuideLinearLayout) findViewById(R.id.guide_atlas);
		guide_atlas.setHandler(handler);
		
		goBack = (RelativeLayout) findViewById(R.id.goBack);
		goBack.setOnClickListener(onClickListener);
		guide_step = (ListView) findViewById(R.id.guide_step);
		lastbtn = (RelativeLayout) findViewById(R.id.lastbtn);
		lastbtn.setOnClickListener(onClickListener);
	}
	private void handleClick(View v) {
		switch (v.getId()) {
			case R.id.amplify_img:
				showOriginalDialog();
			break;
			case R.id.goBack:
				finish();
			break;
			case R.id.lastbtn:
				guide_atlas.clearAllFocus();
			break;
		}		
	}
	private void showOriginalDialog() {
		// The dialog is built on the first tap only; later taps show the same instance again.
		if (dialog != null) {
			dialog.show();
		} else {
			dialog = new FullScreenDialog(this,R.style.mydialog);
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.dialog_original);
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			// The dialog uses 60% of each screen side, for example 648 pixels on a 1080-pixel-wide
			// screen.
			lp.width = (int) (AppUtils.getScreenWidth(mContext) * 0.6);
			lp.height = (int) (AppUtils.getScreenHeight(mContext) * 0.6);
			dialog.getWindow().setAttributes(lp);
			ImageView originalImg = (ImageView)dialog.findViewById(R.id.originalImg);
			Glide.with(mContext).load(img).into(originalImg);
			dialog.show();
			
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		handler = new MyHandler(this);
		AjLatexMath.init(mContext);
		AppUtils.setFullScreen(getWindow());
		setContentView(R.layout.activity_guide_study_new);
		userId = UserSession.getUserId(mContext);
		img=getIntent().getStringExtra("img");
		initview();
		initDate(img);
	}
	
	@Override
	public void onDestroy() {
		// A dialog still showing is dismissed before the window goes away, so it is not leaked.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
		if( null != handler ) {
			// Pending messages are dropped, so none reach the layout after the screen is
			// destroyed.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}   
	
	public static class MyHandler extends Handler {
		/**
		 * Held weakly, so queued messages do not keep a finished activity in memory.
		 */
		private final WeakReference<GuideStudyActivityNew> content;

		private MyHandler(GuideStudyActivityNew activity) {
			// Bound to the main looper, so handleMessage can touch views directly.
			super(activity.getMainLooper());
			content = new WeakReference<GuideStudyActivityNew>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			GuideStudyActivityNew activity = content.get();
			// If the activity has already been collected, the message is ignored.
			if (activity == null) return;
			if (msg.what == 0) {
				String result = (String) msg.obj;
				activity.guide_atlas.handleResult(result);
			}
		}
	}
}
