/*
 * Shows translucent overlay windows over other apps: a full-screen non-touchable view, a button
 * strip, a zoom chart panel, a wind slider and a club picker. onCreate inflates and adds all five
 * overlays, hiding the last three, and wires their listeners; onStartCommand parses club_data.xml
 * from assets and fills a 5×7 bag grid from an int-array extra, plus the selected bag, club and
 * ball power. Opening the chart measures the slider track, checks the current club's radio and
 * loads that club's three values for the selected power. Slider drags, +/- taps, club taps and the
 * power seek bar then update mWind or those values and redraw the three zoom bitmaps through
 * setZoomChart. onDestroy removes all five overlays.
 */
package com.lormelio.gcguider;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class GcwrService extends Service {
	
	private static final String TAG = "TAG";	//! for Log tag
	/**
	 * Five colors as signed ARGB ints; every lookup reduces its index modulo 5, so it stays inside
	 * the array.
	 */
	private static final int[] RING_COLORS = { -154, -3381658, -10053121, -6710887, -1 };
	/**
	 * Top of the wind scale: the slider track from its bottom to its top is divided into this many
	 * wind units, and the + button stops adding once mWind reaches it.
	 */
	private static final float MAX_WIND = 16f;
	/**
	 * Window offsets go to LayoutParams as raw pixels; only UI_HEIGHT is in dp and goes through
	 * convertDpToPixel.
	 */
	private static final int UI_RIGHT_OFFSET = 32;
	private static final int UI_TOP_OFFSET = 780;
	private static final int UI_HEIGHT = 470;
	private static final int WRAP_CONTENT = WindowManager.LayoutParams.WRAP_CONTENT;
	private static final int MATCH_PARENT = WindowManager.LayoutParams.MATCH_PARENT;
	
   	private WindowManager mWm = null;	//! for managing multiple window(overlay)s
	private View mViewCross = null;		//! cross view
	private View mViewChart = null;	//! wind chart view
	private View mViewButtons = null;	//! involve chart open button
	private View mViewClubs = null; 	//! club selection widget
	private View mViewZoomButton = null;
	/**
	 * Track ends and scale in the zoom view's coordinates; all three stay 0 until initSlider runs
	 * when the chart is first opened, and the slider is invisible before then.
	 */
	private float mSliderBottomPx;
	private float mSliderTopPx;
	private float mSliderPixelPerWind;
	/**
	 * Starting values only; changeClub and changeBallPower overwrite all three from the selected
	 * club's rpw row before the chart is shown.
	 */
	private double mRpwMax = 1.0;	//! real power W 
	private double mRpwMin = 1.3f;	//! real power W 
	private double mRpwMid= 1.2f;	//! real power W 
	/**
	 * Kept between 0 and MAX_WIND by the slider and buttons, and shown with one decimal.
	 */
	private double mWind = 5.5;				//! current W
	/**
	 * Stays null if loading club_data.xml fails.
	 */
	private ArrayList<Club> mClubDbList = null;	//! System club definition
	/**
	 * Indexed [bag][club type]; a slot is null when no club in mClubDbList matches its settings
	 * pair.
	 */
	private Club[][] mClubsInBag;				//! Bag of set clubs in XML 
	/**
	 * Offset between the thumb's Y and the finger's raw Y at touch-down, so a drag keeps the point
	 * where the thumb was grabbed under the finger.
	 */
	private float mSliderDeltaY;
	private int mSliderLastAction;
	/**
	 * Row index into each club's rpw array; the seek bar's progress is used directly as this
	 * index.
	 */
	private int mSelectedBallPower = 0;	//! real ball power emulator
	private int mSelectedBag = 0;		//! selected bag index 0~4
	private int mSelectedClubIdx = 0;	//! selected club, select first (0) by default
	/**
	 * Pattern "#0.0" always prints one decimal and at least one integer digit, e.g. 5.5 as "5.5"
	 * and 0.3 as "0.3".
	 */
	private static DecimalFormat REAL_FORMATTER = new DecimalFormat("#0.0");

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// The XML is parsed again on every start command, replacing mClubDbList before the grid
		// below is rebuilt from it.
		loadClubData();

		int bag_Count = 5;
		int bag_Size = 7;
		mClubsInBag = new Club[bag_Count][bag_Size];
		// The caller must supply this extra; it is indexed without a null check.
		int[] club_settings = intent.getIntArrayExtra("club_settings");
		for(int bag_id = 0; bag_id<bag_Count; bag_id++) {
			for(int type = 0; type < bag_Size; type++) {
				// Each bag slot reads a pair (inner_id, level) from the flat array. For bag 1,
				// type 2: ((1*7)+2)*2 = 18, so it reads entries 18 and 19. The largest offset read
				// is ((4*7)+6)*2+1 = 69, so the extra must hold at least 70 ints.
				int offset = ((bag_id * bag_Size) + type) * 2;
				int inner_id = club_settings[offset];
				int level = club_settings[offset+1];
				// Each slot's type is its column index, so column 0 only takes a club whose type
				// is 0.
				mClubsInBag[bag_id][type] = findClubById(mClubDbList, type, inner_id, level);
			}
		}
		
		// These selections only reach the views when the chart is next opened or a control
		// changes.
		mSelectedBag = intent.getIntExtra("selected_bag", 0);
		mSelectedClubIdx = intent.getIntExtra("selected_club_type", 0);	//! selected club, select first (0) by default
		mSelectedBallPower = intent.getIntExtra("selected_ball_power", 5);	//! real ball power emulator

		// If the process is killed, the system restarts the service and delivers this same intent
		// again, so club_settings is present on the rerun.
		return START_REDELIVER_INTENT;
	}
	
	//! _type = 0 ~ 6
	//! _level = 0, 1, 2, ...
	public Club findClubById(ArrayList<Club> _system_club_db, int _type, int _inner_id, int _level) 
	{
		// Linear scan that returns the first club whose type, inner_id and level all match, or
		// null when none does or the list is empty. It is called with mClubDbList, which is null
		// when parsing failed.
		for( int i = 0 ; i< _system_club_db.size(); i++) {
			Club club = _system_club_db.get(i);

				if(club.type == _type &&
					club.inner_id == _inner_id &&
					club.level == _level)
					return club;
		}
		return null;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must come first: every findViewById below reads from the views inflated there.
		createSubViews();
		
		View handle = null;
		
		//! get chart open button and set listener
		handle = mViewButtons.findViewById(R.id.btnOpenChart);
		handle.setOnClickListener(OnOpenClickListener);
		
		//! get club open button and set listener, hidden until the chart is opened
		handle = mViewButtons.findViewById(R.id.btnOpenClubs);
		handle.setOnClickListener(OnClubOpenClickListener);
		handle.setVisibility(View.INVISIBLE);
		
		//! get slider button handle to set move listener		
		handle = mViewZoomButton.findViewById(R.id.btnWindSlider);
		handle.setOnTouchListener(OnWindSliderListener);
		

		handle = mViewZoomButton.findViewById(R.id.btnWindSliderP);
		handle.setOnClickListener(OnSlidePClickListener);

		handle = mViewZoomButton.findViewById(R.id.btnWindSliderM);
		handle.setOnClickListener(OnSlideMClickListener);

		handle = mViewClubs.findViewById(R.id.seekPower);
		((SeekBar)handle).setOnSeekBarChangeListener(OnPowerSeekListener);
	}
	
	private void loadClubData() 
	{
		// Parses the asset with SAX through ClubXMLHandler. Any exception is printed and leaves
		// mClubDbList at its previous value, which is null on the first run.
		AssetManager assets = getBaseContext().getAssets();
		try {
			//! get input stream of club data xml asset
			InputStream input_stream = assets.open("club_data.xml");
			
			//! load XML parser
			SAXParserFactory sax_fact = SAXParserFactory.newInstance();
			SAXParser sax_parser = sax_fact.newSAXParser();
			XMLReader xml_reader = sax_parser.getXMLReader();
			
			//! do not resolve external entities
			try {
				xml_reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xml_reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			//! allocate club XML handler
			ClubXMLHandler club_xml_handler = new ClubXMLHandler();
			
			//! call XML parser with XML handler to parse club XML from input stream
			xml_reader.setContentHandler(club_xml_handler);
			// The parse runs the handler's callbacks synchronously, so the list is complete when
			// read just after.
			xml_reader.parse(new InputSource(input_stream));
			
			//! get club XML parsed
			mClubDbList = club_xml_handler.getClubList();
        	input_stream.close();			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	


	private void createSubViews() 
	{
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because each view becomes the root of its own overlay window.
		mViewCross = inflater.inflate(R.layout.view_in_service, null);
		mViewChart = inflater.inflate(R.layout.view_wind_chart, null);
		mViewButtons = inflater.inflate(R.layout.view_navi_buttons, null);
		mViewClubs = inflater.inflate(R.layout.view_club_buttons, null);
		mViewZoomButton = inflater.inflate(R.layout.view_zoom_slider, null);
		mWm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		
		// Full screen and not touchable, so touches pass through it to whatever is underneath.
		addOverlayView(mWm, Gravity.LEFT | Gravity.TOP, 0, 0, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, mViewCross, false);
		// With LEFT|TOP gravity, x and y are pixels from the screen's left and top edges.
		addOverlayView(mWm, Gravity.LEFT | Gravity.TOP, UI_RIGHT_OFFSET, UI_TOP_OFFSET, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, mViewButtons, true);
		// An unspecified measure gives a valid measured width before layout; the last overlay uses it to
		// place the club panel beside the buttons with a 2 dp gap.
		mViewButtons.measure(0, 0);
		// With RIGHT gravity, x counts from the right edge. The chart and the slider share the
		// same top and dp height, so they line up vertically.
		addOverlayView(mWm, Gravity.RIGHT | Gravity.TOP, UI_RIGHT_OFFSET, UI_TOP_OFFSET, WindowManager.LayoutParams.WRAP_CONTENT, (int)convertDpToPixel(UI_HEIGHT), mViewChart, false);
		// The hidden overlays stay attached and are only toggled by visibility, so onDestroy can
		// remove every view. INVISIBLE views still get laid out, which gives initSlider and
		// setZoomChart real sizes.
		mViewChart.setVisibility(View.INVISIBLE);
		addOverlayView(mWm, Gravity.RIGHT | Gravity.TOP, 0, UI_TOP_OFFSET, WindowManager.LayoutParams.WRAP_CONTENT, (int)convertDpToPixel(UI_HEIGHT), mViewZoomButton, true);
		mViewZoomButton.setVisibility(View.INVISIBLE);
		// Example: with buttons measured at 120 px on a 320 dpi screen, 2 dp is 4 px, so x = 32 +
		// 120 + 4 = 156 px from the right edge.
		addOverlayView(mWm, Gravity.RIGHT | Gravity.TOP, UI_RIGHT_OFFSET + mViewButtons.getMeasuredWidth() + (int)convertDpToPixel(2), UI_TOP_OFFSET, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, mViewClubs, true);
		mViewClubs.setVisibility(View.INVISIBLE);
	}


	private View.OnClickListener OnSlidePClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// Updates in the same order as a drag: text, then thumb position through
			// convertWindToPx, then redraw. The button is only visible after initSlider has set
			// the scale.
			if (mWind < MAX_WIND) {
		        mWind += 0.1f;
				((TextView)mViewChart.findViewById(R.id.textSelectedWind)).setText(REAL_FORMATTER.format(mWind));
				mViewZoomButton.findViewById(R.id.btnWindSlider).setY(convertWindToPx((float)mWind));
		        setZoomChart(mWind, mRpwMax, mRpwMid, mRpwMin);
			} 					
		}
	};
	
	private View.OnClickListener OnSlideMClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// Mirror of the + button, stepping down while mWind is above 0.
			if (mWind > 0) {
		        mWind -= 0.1f;
				((TextView)mViewChart.findViewById(R.id.textSelectedWind)).setText(REAL_FORMATTER.format(mWind));
				mViewZoomButton.findViewById(R.id.btnWindSlider).setY(convertWindToPx((float)mWind));
		        setZoomChart(mWind, mRpwMax, mRpwMid, mRpwMin);
			}
		}
	};



	private SeekBar.OnSeekBarChangeListener OnPowerSeekListener = new SeekBar.OnSeekBarChangeListener() {   
		   @Override   
		   public void onStopTrackingTouch(SeekBar seekbar) {
		   }
		   
		   @Override   
		   public void onStartTrackingTouch(SeekBar seekbar) {   
		   }   
		   
		   @Override   
		   public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
			   // Runs for every progress change, whether the user made it or not; the progress
			   // value must be a valid row in each club's rpw array.
			   changeBallPower(progress);
		   }
	};	
	
	
	private View.OnClickListener OnClubOpenClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
				// Shows the club panel if it is hidden and hides it if it is shown.
				if(mViewClubs.getVisibility() == View.VISIBLE)
					mViewClubs.setVisibility(View.INVISIBLE);
				else 
					mViewClubs.setVisibility(View.VISIBLE);
		}
	};

	private View.OnClickListener OnOpenClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
	
			View clubButton = mViewButtons.findViewById(R.id.btnOpenClubs);

			// Closing hides the chart, the slider, the club button and the club panel. Opening
			// remeasures the slider, syncs the radios and applies the club, which draws the
			// charts, before anything is shown.
			if(mViewChart.getVisibility() == View.VISIBLE) {
				mViewChart.setVisibility(View.INVISIBLE);
				mViewZoomButton.setVisibility(View.INVISIBLE);

				clubButton.setVisibility(View.INVISIBLE);
				if(mViewClubs.getVisibility() == View.VISIBLE)
					mViewClubs.setVisibility(View.INVISIBLE);
			}
			else {
				initSlider();
	
				setClubRadios(mSelectedBag, mSelectedClubIdx);
				changeClub(mSelectedBag, mSelectedClubIdx);
				
				mViewChart.setVisibility(View.VISIBLE);
				mViewZoomButton.setVisibility(View.VISIBLE);

					clubButton.setVisibility(View.VISIBLE);
			}	
			
		}
	};
	
	private void setClubRadios(int _bag, int clubIdx) 
	{
		// The group needs at least seven RadioButton children, each tagged with its index as a
		// string. The grid is read with mSelectedBag, which equals _bag at its one call here.
		RadioGroup radio_group = mViewClubs.findViewById(R.id.radioGroupClubs);
		for(int i=0;i<7;i++) {
			
			RadioButton radio_button = (RadioButton)radio_group.getChildAt(i);
			radio_button.setOnClickListener(OnClubsClickListener);
			radio_button.setText(mClubsInBag[mSelectedBag][i].name);
			// A button is checked only when its tag equals clubIdx, so with unique tags exactly
			// one ends up checked.
			int radio_idx = Integer.parseInt((String)radio_button.getTag());
			if(radio_idx == clubIdx)
				radio_button.setChecked(true);
			else
				radio_button.setChecked(false);
		}
		
	}
	


	private View.OnClickListener OnClubsClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// The tag is the club's column in the bag grid. changeClub redraws the charts, then
			// the panel closes.
			int idx = Integer.parseInt((String)view.getTag());
			changeClub(mSelectedBag, idx);	
			mViewClubs.setVisibility(View.INVISIBLE);
		}
	};
	

	private void initSlider() 
	{
		// The tops of the + and − buttons mark the track's top and bottom. Example: tops 40 and
		// 840 give (840 − 40) / 16 = 50 px per wind unit.
		mSliderTopPx = mViewZoomButton.findViewById(R.id.btnWindSliderP).getTop();
		mSliderBottomPx = mViewZoomButton.findViewById(R.id.btnWindSliderM).getTop();

		mSliderPixelPerWind = (mSliderBottomPx - mSliderTopPx)/MAX_WIND; 
	}


	private View.OnTouchListener OnWindSliderListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			
		    switch (event.getActionMasked()) {
	            case MotionEvent.ACTION_DOWN:
	                // The gap between the thumb and the finger at touch-down keeps the thumb from
	                // jumping to the finger.
	                mSliderDeltaY = view.getY() - event.getRawY();
	                mSliderLastAction = MotionEvent.ACTION_DOWN;
	                break;
	            case MotionEvent.ACTION_UP:
	                break;
	            case MotionEvent.ACTION_MOVE:
	            	
		    		float nextY = event.getRawY() + mSliderDeltaY; 

				    //! move only within the slider track
				    if(nextY >= mSliderTopPx && nextY <= mSliderBottomPx) {
				    	mWind = convertPxToWind(nextY); 
				    	((TextView)mViewChart.findViewById(R.id.textSelectedWind)).setText(REAL_FORMATTER.format(mWind));
				        setZoomChart(mWind, mRpwMax, mRpwMid, mRpwMin);
					    view.setY(nextY);
				    }
	                mSliderLastAction = MotionEvent.ACTION_MOVE;

	                break;
	 
	        default:
	        	
	            // Other actions are not consumed. UP is consumed, but nothing is done with it.
	            return false;
		    }
	    	
			return true;
		}
	};
	

	/**
	 * FLAG_NOT_FOCUSABLE keeps key input with the app underneath, and passive views also get
	 * FLAG_NOT_TOUCHABLE. The window type depends on API level: 26 and later use
	 * TYPE_APPLICATION_OVERLAY, older ones TYPE_SYSTEM_ALERT, and both need the
	 * draw-over-other-apps permission.
	 */
	public void addOverlayView(WindowManager _wm, int _gravity, int _x, int _y, int _width, int _height, View _view, boolean _touchable) {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.width = _width;
		params.height = _height;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		if(!_touchable)
			params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE ;
		params.format = PixelFormat.TRANSLUCENT;
        if (Build.VERSION.SDK_INT < 26) {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
		// Gravity decides which screen edges x and y are measured from.
		params.gravity = _gravity;
		params.x = _x;
		params.y = _y;

		_wm.addView(_view, params);
	}
	

	public void removeOverlayView(WindowManager _wm, View _view) {
		if(_wm != null && _view != null) {
			_wm.removeView(_view);
		}
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		removeOverlayView(mWm, mViewCross);
		removeOverlayView(mWm, mViewChart);
		removeOverlayView(mWm, mViewButtons);
		removeOverlayView(mWm, mViewZoomButton);
		removeOverlayView(mWm, mViewClubs);
		mWm = null;
	}		
	
	/**
	 * Each ImageView gets a new bitmap sized to its own current width and height. The max, mid and
	 * min values go to the matching images.
	 */
	void setZoomChart(double wind, double angle_8w, double angle_7w, double angle_6w) {
		ImageView imgZoomMax = mViewChart.findViewById(R.id.imgZoomMax);
		int canvas_w = imgZoomMax.getWidth();
		int canvas_h = imgZoomMax.getHeight();
		imgZoomMax.setImageBitmap( drawZoomChart(canvas_w, canvas_h, angle_8w, wind) );

		ImageView imgZoomMid = mViewChart.findViewById(R.id.imgZoomMid);
		canvas_w = imgZoomMid.getWidth();
		canvas_h = imgZoomMid.getHeight();
		imgZoomMid.setImageBitmap( drawZoomChart(canvas_w, canvas_h, angle_7w, wind) );

		ImageView imgZoomMin = mViewChart.findViewById(R.id.imgZoomMin);
		canvas_w = imgZoomMin.getWidth();
		canvas_h = imgZoomMin.getHeight();
		imgZoomMin.setImageBitmap( drawZoomChart(canvas_w, canvas_h, angle_6w, wind) );
	}

	private void changeClub(int _selectedBag, int _selectedClubIdx) 
	{
		mSelectedBag = _selectedBag;
		mSelectedClubIdx = _selectedClubIdx;
		// Columns 0, 1 and 2 of the rpw row for the current ball power feed max, mid and min.
		Club club = mClubsInBag[mSelectedBag][mSelectedClubIdx];

		TextView textClub = mViewChart.findViewById(R.id.textSelectedClub);

		mRpwMax = club.rpw[mSelectedBallPower][0];
		mRpwMid = club.rpw[mSelectedBallPower][1];
		mRpwMin = club.rpw[mSelectedBallPower][2];
		textClub.setText(club.name);
		setZoomChart(mWind, mRpwMax, mRpwMid, mRpwMin);
	}
	
	private void changeBallPower(int _selectedBallPower)  
	{
		// Takes the current club first, then switches power, updates both captions and redraws
		// with that club's new rpw row.
		Club club = mClubsInBag[mSelectedBag][mSelectedClubIdx];
		mSelectedBallPower = _selectedBallPower; 

		((TextView)mViewClubs.findViewById(R.id.textBallPower)).setText(String.format("%d : Ball Power", mSelectedBallPower));
		((TextView)mViewChart.findViewById(R.id.textSelectedPower)).setText(String.format("Power %d", mSelectedBallPower));
		mRpwMax = club.rpw[mSelectedBallPower][0];
		mRpwMid = club.rpw[mSelectedBallPower][1];
		mRpwMin = club.rpw[mSelectedBallPower][2];
		setZoomChart(mWind, mRpwMax, mRpwMid, mRpwMin);
	}
	
	/**
	 * Draws one band of size angle that contains wind, with its neighbour colors and tick labels.
	 * Example on a 200×400 canvas: H_PERCENT = 98 − 24 = 74, so the band spans x 100 to 144 and y
	 * 48 to 344.
	 */
	private Bitmap drawZoomChart(int canvas_w, int canvas_h, double angle, double wind) 
	{
		int default_line_count = 10;
		int X_PERCENT = 50;	//! zoom chart horizontal position
		int Y_PERCENT = 12;	//! zoom chart vertical position
		int W_PERCENT = 22;	//! zoom chart horizontal width
		int ALL_H_PERCENT = 98;
		int H_PERCENT = ALL_H_PERCENT - (Y_PERCENT * 2);		//! zoom chart vertical height
		
		//! layout
		int chart_left = canvas_w * X_PERCENT / 100;
		int chart_top = canvas_h * Y_PERCENT / 100;
		int chart_w = canvas_w * W_PERCENT / 100;
		int chart_h = canvas_h * H_PERCENT / 100;
		
		//! draw chart rectangle corner points
		int chart_right = chart_left + chart_w;
		int chart_bottom = chart_top + chart_h;
		
		//! chart border
		Rect chart_rect = new Rect(chart_left, chart_top, chart_right, chart_bottom);
		
		//! allocate bitmap to draw chart and drawing object 
		Bitmap bitmap = Bitmap.createBitmap(canvas_w, canvas_h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		//! ring_rects
		int ring_index = (int) (wind / angle);
		int ring_group = ring_index / 5;
		int ring_in_group = ring_index % 5;
		// Recombines to ring_index * angle. With wind 5.5 and angle 1.2, the band spans 4.8 to 6.0.
		double angle_top = (ring_group * 5 + ring_in_group) * angle; 
		double angle_bottom = angle_top+angle;
		// Pixels per wind unit: 296 / 1.2 ≈ 246.7 in the example.
		double chart_unit = chart_h / (angle_bottom - angle_top); 
		
		Paint paint = new Paint();

		//! ring colored rect
		paint.setStyle(Paint.Style.FILL);
		// The band uses its own color, the strip above uses the next color and the strip below the
		// previous one. With ring 4 these are RING_COLORS[4], [0] and [3], each strip being one
		// tenth of the band's height.
		int color_index = ring_in_group % 5;
		paint.setColor(RING_COLORS[color_index]);
		canvas.drawRect(chart_rect, paint);

		//!ring colored rect at upper
		paint.setColor(RING_COLORS[(ring_in_group+1)%5]);
		canvas.drawRect(new Rect(chart_left, chart_top-chart_rect.height()/10, chart_right, chart_top), paint);
		//!ring colored rect at lower
		paint.setColor(RING_COLORS[(ring_in_group+4)%5]);
		canvas.drawRect(new Rect(chart_left, chart_bottom, chart_right, chart_bottom+chart_rect.height()/10), paint);
		
		//! inside rulers 
		paint.setStrokeWidth(2);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xff000000);
		canvas.drawRect(chart_rect, paint);

		// Eleven steps at one tenth of the height each; the tenth line is skipped because it falls
		// on the border. The middle tick is twice as long and carries an "xN" label where N is the
		// group plus 1, drawn in a different color when the group is above 0.
		for( int i=0; i<default_line_count+1; i++ ) {
			int ruler_y = chart_rect.top + (chart_rect.height() / 10 * i); 
			int from_x = chart_rect.left;
			int to_x = chart_rect.left + (chart_rect.width() / 3);
			float text_size = 10;

			if(i == default_line_count/2) {
				to_x += chart_rect.width() / 3;
				int text_color = (ring_group>0 ? 0xffcc3333 : 0xff000000);
				drawRulerAlignedText(canvas, chart_rect.left+chart_w, ruler_y, 2, text_size, text_color, String.format("x%d", ring_group+1), false);

			}
			if(i<default_line_count)
				canvas.drawLine(from_x, ruler_y, to_x, ruler_y, paint);
			// Even ticks are labeled from angle_bottom down in tenths of angle: 6.0 − 0.24 = 5.76
			// gives "5.8", and the bottom label is 4.8.
			if(i%2==0)
				drawRulerAlignedText(canvas, from_x, ruler_y, 10, text_size, 0xff000000, REAL_FORMATTER.format(angle_bottom - (angle / (default_line_count) * i)), true);
		}

		//! draw wind_indicator 
		paint.setStrokeWidth(2);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xff000000);
		// Higher wind sits nearer the top. Example: (6.0 − 5.5) × 246.7 ≈ 123, so y = 48 + 123 =
		// 171.
		int indicator_y = chart_top + (int)((angle_bottom - wind) * chart_unit); 
		canvas.drawLine(chart_left, indicator_y, chart_right, indicator_y, paint);
		canvas.drawCircle(chart_left + (chart_w / 2) , indicator_y, convertDpToPixel(2), paint);
		
		return bitmap;
	}


	/**
	 * Draws a 16-step scale and three side-by-side columns, each 11% of the width, stacked with
	 * bands of size angle_8w, angle_7w and angle_6w.
	 */
	private Bitmap drawMainChart(int canvas_w, int canvas_h, double angle_8w, double angle_7w, double angle_6w) 
	{
		int X_PERCENT = 50;	//! main chart horizontal position
		int Y_PERCENT = 1;	//! main chart vertical position
		int W_PERCENT = 11;	//! main chart column width
		int ALL_H_PERCENT = 98;	//! main chart vertical height
		
		//! layout
		int chart_left = (int)(canvas_w * ((double)X_PERCENT / 100));
		int chart_top = (int)(canvas_h * ((double)Y_PERCENT / 100));
		int chart_w = (int)(canvas_w * ((double)W_PERCENT / 100));
		int chart_h = (int)(canvas_h * ((double)ALL_H_PERCENT / 100));
		
		//! draw chart rectangle corner points
		int chart_right = chart_left + chart_w * 3;
		int chart_bottom = chart_top + chart_h;
		
		//! chart border
		Rect chart_rect = new Rect(chart_left, chart_top, chart_right, chart_bottom);
		
		//! allocate bitmap to draw chart and drawing object 
		Bitmap bitmap = Bitmap.createBitmap(canvas_w, canvas_h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		int ruler_line_count = 16;
		drawMainChartRuler(canvas, chart_left, chart_top, chart_h, ruler_line_count, 2, 10, 25, 15, 0xff000000);
		drawRingSeries(canvas, chart_left, chart_w, chart_rect, angle_8w, ruler_line_count, 0);
		drawRingSeries(canvas, chart_left + chart_w, chart_w, chart_rect, angle_7w, ruler_line_count, 0);
		drawRingSeries(canvas, chart_left + chart_w * 2, chart_w, chart_rect, angle_6w, ruler_line_count, 0);
		
		return bitmap;
	}	
	
	void drawRingSeries(Canvas _canvas, int _left, int _w, Rect _chartRect, double _angle, int _unitCount, int _lineCount) 
	{
		// Band height in pixels for one angle: height 980, angle 1.2 and 16 units give round(73.5)
		// = 74. Bands stack from the top until one reaches the chart's bottom, and drawRingRect
		// clips the last one.
		int h = (int) Math.round(_chartRect.height() *  _angle / _unitCount);
		int index = 0;
		int bottom = _chartRect.top; 
		while(bottom < _chartRect.bottom) {
			int top = bottom;
			bottom = top + h;
			Rect ring_rect = new Rect(_left, top, _left + _w, bottom);
			drawRingRect(_canvas, ring_rect, _chartRect, _lineCount, 2, RING_COLORS[(index++)%5]);
		}
	}
	
	//! drawing method of ring rect
	void drawRingRect(Canvas _canvas, Rect _ringRect, Rect _chartRect, int _lineCount, int _strokeWidth, int _color) 
	{
		//! clip _ringRect at _chartRect's border
		Rect limited = new Rect(_ringRect);
		if(limited.right > _chartRect.right)
			limited.right = _chartRect.right;
		if(limited.bottom > _chartRect.bottom)
			limited.bottom = _chartRect.bottom;

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(_color);
		_canvas.drawRect(limited, paint);
		
		//! inside rulers 
		paint.setStrokeWidth(_strokeWidth);

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xff000000);
		_canvas.drawRect(limited, paint);

		for( int i=0; i<_lineCount; i++ ) {
			// Spacing uses the unclipped band height, so lines keep their spacing in a clipped
			// band and those past the chart's bottom are skipped. With _lineCount 0, as
			// drawMainChart passes, the loop never runs and the division is never evaluated.
			int ruler_y = limited.top + ((_ringRect.height() / _lineCount) * i); 
			if(ruler_y>_chartRect.bottom)
				continue;
			int from_x = limited.left;
			int to_x = limited.left + (limited.width());
			_canvas.drawLine(from_x, ruler_y, to_x, ruler_y, paint);
		}
	}

	//! drawing method of ruler on main chart
	void drawMainChartRuler(Canvas _canvas, int _left, int _top, int _h, int _angleCount, int _strokeWidth, float _fontSize, int _angleRulerW, int _windRulerW, int _color) 
	{
		Paint paint = new Paint();

		//! draw vertical axis line
		paint.setStrokeWidth(_strokeWidth);
		paint.setColor(_color);
		_canvas.drawLine(_left, _top, _left, _top+_h, paint);

		//! draw caption
		for( int i=0; i<_angleCount+1; i++ ) {
			// Integer step: _h 980 over 16 gives 61, so the last tick is at _top + 976, 4 px above
			// the end of the axis. A shorter tick halfway between labeled ticks is drawn for every
			// step except after the last.
			int ruler_y = _top + ((_h / _angleCount) * i); 
			_canvas.drawLine(_left-_angleRulerW, ruler_y, _left, ruler_y, paint);
			drawRulerAlignedText(_canvas, _left-_angleRulerW, ruler_y, 10, _fontSize, _color, String.format("%d", i), true);
			
			if(i<_angleCount) {
				int ruler_w = _windRulerW;
				int wind_ruler_y = ruler_y + (_h / _angleCount) / 2; 

				_canvas.drawLine(_left-ruler_w, wind_ruler_y, _left, wind_ruler_y, paint);
			}
		}

	}
	
	void drawRulerAlignedText(Canvas _canvas, int _x, int _y, int _margin, float _fontSize, int _color, String _value, boolean _rightAlign) 
	{
		// _fontSize is in sp and becomes pixels through scaledDensity.
		float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
		float fontPixelSize = _fontSize * scaledDensity;
		
		Paint paint = new Paint();
		paint.setColor(_color);
		
		paint.setTextSize(fontPixelSize);
		Rect textBounds = new Rect();
		paint.getTextBounds(_value, 0, _value.length(), textBounds);
		// Right-aligned text ends _margin pixels left of _x; otherwise it starts _margin pixels
		// right of it. The baseline is half the text height below _y, so the text sits roughly
		// centered on the tick.
		_x = _rightAlign? _x - textBounds.width() - _margin : _x + _margin;
		_canvas.drawText(_value, _x, _y + textBounds.height() / 2, paint);		
	}		
    
    public float convertDpToPixel(float dp){
        // densityDpi / 160 is the pixel-per-dp scale: at 480 dpi, 2 dp becomes 6 px.
        return dp * (getResources().getDisplayMetrics().densityDpi / 160f);
    }
    public float convertPixelsToDp(float px){
        return px / (getResources().getDisplayMetrics().densityDpi / 160f);
    }
	
    //! wind rounded to one decimal place
    public float convertPxToWind(float px) {
		// Example with bottom 840 and 50 px per unit: px 565 gives (840 − 565) / 50 = 5.5, times
		// 10 is 55, rounded and divided by 10 gives 5.5.
		return Math.round((mSliderBottomPx - px)/ mSliderPixelPerWind*10)/(float)10;
    }
    
    public float convertWindToPx(float wind) {
    	// Inverse mapping without rounding: wind 5.5 gives 840 − 5.5 × 50 = 565.
    	return mSliderBottomPx - wind * mSliderPixelPerWind;
    }
}
