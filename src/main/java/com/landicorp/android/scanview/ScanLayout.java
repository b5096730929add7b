/*
 * Scanning view container that fills the screen with a static prompt image only when preview is
 * off, GIF use is off and the front camera is selected; in every other case it adds no child. The
 * flags are read once, during construction.
 */
package com.landicorp.android.scanview;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.landicorp.android.scan.scanDecoder.GlobalState;
import com.landicorp.android.scan.scanDecoder.PreferencesManager;

/**
 * 自定义摄像扫描view
 */
public class ScanLayout extends RelativeLayout {
	
	private static final String TAG = "ScanDecoder_ScanLayout";

	private Paint paint;
	/** 无预览图片 */
	private boolean bNoPreview = true;
	/** 用gif动画 */
	private boolean bUseGifPicture = true;
	/** 屏幕宽度  */
	private int mScreenWidth = 0;
	/** 屏幕高度 */
	private int mScreenHeight = 0;

	/** 摄像扫描view */
	private ImageView mScanView;

	private LayoutParams mParam;

	private Context mContext;

	/**
	 * 自定义摄像扫描view
	 * @param context 上下文框架
	 * @param attrs 属性
	 */
	public ScanLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		// ViewGroups skip onDraw by default; clearing this flag lets this layout draw.
		setWillNotDraw(false);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		// Full display size in pixels, later used as the prompt image's layout size.
		mScreenWidth = wm.getDefaultDisplay().getWidth();
		mScreenHeight = wm.getDefaultDisplay().getHeight();
		initScanView(context, attrs);
	}

	
	/**
	 * 初始化扫描view
	 * @param context 上下文框架
	 * @param attrs 属性
	 */
	private void initScanView(Context context, AttributeSet attrs) {
		this.bNoPreview = PreferencesManager.getNoPreview();
		this.bUseGifPicture = PreferencesManager.getUseGifPicture();

		if (this.bNoPreview && !bUseGifPicture) {

			if (PreferencesManager.getFrontFaceCamera()) {
				Log.d(TAG, "front camera do not open preview");

				mScanView = new ImageView(context);
				// The background is looked up at run time by the name please_scan in the drawable
				// type through GlobalState.getResId.
				mScanView.setBackgroundResource(GlobalState.getResId(context, "drawable", "please_scan"));
				mParam = new LayoutParams(mScreenWidth, mScreenHeight);
				mParam.leftMargin = 0;
				mParam.topMargin = 0;
				addView(mScanView, mParam);

			} else {
				Log.d(TAG, "back camera open preview default");
			}

		}

	}
}
