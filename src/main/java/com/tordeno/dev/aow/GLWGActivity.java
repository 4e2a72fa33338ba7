/*
 * Hosts a native game engine inside an OpenGL ES 2 surface. onCreate loads the "glwgame" library
 * and builds a GLSurfaceView for which this activity is the config chooser, context factory and
 * renderer. Once the surface reports its size, gameStart returns a nonzero handle, and each frame
 * gameProcess runs only while the window has focus, finishing the activity when it returns false.
 * Touch, pinch and hardware key input is read on the UI thread and queued to the GL thread, where
 * the matching native calls run. Dialogs, intents and view rebuilds are posted back to the UI
 * thread, and two flags, reduced resolution and keep screen on, persist in a private preferences
 * file.
 */
package com.tordeno.dev.aow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tordeno.dev.raz0r.SoundManager;
import com.tordeno.dev.raz0r.SystemPropertiesProxy;

import java.lang.reflect.Method;
import java.net.InetAddress;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * Implementing the EGL, renderer and scale callbacks on the activity itself lets the GL thread
 * read fields that UI-thread code writes, such as drawSizeToDisplaySizeRatio, without any extra
 * objects.
 */
public class GLWGActivity extends Activity implements GLSurfaceView.EGLConfigChooser, GLSurfaceView.EGLContextFactory,
													   GLSurfaceView.Renderer, ScaleGestureDetector.OnScaleGestureListener {
	/**
	 * EGL10 has no constant for the requested client API version, so its attribute key is declared
	 * here for CONTEXT_SPEC.
	 */
	private final static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	/**
	 * Renderable-type bit for OpenGL ES 2, used in CONFIG_SPEC so only ES 2 capable configs are
	 * offered.
	 */
	private static final int EGL_OPENGL_ES2_BIT 		= 0x0004;
	private final static int EGL_DEPTH_ENCODING_NV 		= 0x30e2;
	private final static int EGL_DEPTH_ENCODING_NONLINEAR_NV = 0x30e3;
	
	/**
	 * Minimum attributes for eglChooseConfig: an RGB565 colour buffer, at least 16 depth bits and
	 * ES 2 support. Colour and depth sizes act as lower bounds, so several configs can match, and
	 * chooseConfig then ranks them by total bits. EGL_NONE ends the list.
	 */
	private static final int[] CONFIG_SPEC = {
	    EGL10.EGL_RED_SIZE, 5,
	    EGL10.EGL_GREEN_SIZE, 6,
	    EGL10.EGL_BLUE_SIZE, 5,
	    EGL10.EGL_ALPHA_SIZE, 0,
	    EGL10.EGL_DEPTH_SIZE, 16,
	    EGL10.EGL_STENCIL_SIZE, 0,
	    EGL10.EGL_SAMPLE_BUFFERS, 0,
	    EGL10.EGL_SAMPLES, 0,
	    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
	    EGL10.EGL_NONE
	};
	
	/**
	 * Passed to eglCreateContext in createContext to ask for a client version 2 context; EGL_NONE
	 * ends the list.
	 */
	private final static int[] CONTEXT_SPEC = {
        EGL_CONTEXT_CLIENT_VERSION, 2,
        EGL10.EGL_NONE
	};
	
	
	// Public Definitions
	//
	public static final String GAME_LOG_TAG 	= "GLWGActivity";
	/**
	 * Private preferences file holding the reduced-resolution and keep-screen-on flags, read in
	 * setupGameView and written by changeGameScreenSize, toggleScreenTimeout and switchResolution.
	 */
	public static final String GAME_PREF_FILE 	= "mypreferences";
	
	// Private Definitions
	//
	private static final String GAME_FASTGFX_OPTION 	= "FastGrafixSelected";
	private static final String GAME_KEEP_SCREEN_ON 	= "KeepScreenOn";
	private static final int GAME_AD_MAX_HEIGHT		 	= 81;
	
	private static final boolean UseDebugStartScreen	= false;
	
	// Global variables
	//
	private GLSurfaceView		surfaceView;
	/**
	 * Handle returned by gameStart. A value of 0 means the native game has not started or failed
	 * to, and onDrawFrame and onKeyDown test for 0 before calling native code. onDestroy resets it
	 * to 0.
	 */
	private int					nativeObjPointer;
	private SoundManager		soundManager;
	/**
	 * Set only by onWindowFocusChanged; frames and touch input reach the native game only while it
	 * is true.
	 */
	private boolean				gameHasFocus;
	private ScaleGestureDetector scaleDetector;
    /**
     * Cumulative pinch scale, updated inside runnables queued to the GL thread and kept within
     * 0.01 to 2.0 by onScale.
     */
    private float 				scaleFactor;
    
    private boolean 			adFrameEnabled;
    
    /**
     * Display pixels per measured pixel of the surface's parent, set in onSurfaceChanged and 1.0
     * until then; touch coordinates are multiplied by these.
     */
    private float 				viewRatioW = 1.0f;
    private float 				viewRatioH = 1.0f;
    /**
     * Backbuffer width divided by display width, set by changeGameScreenSize: 1.0 at full size,
     * below 1.0 at reduced size, so touch positions shrink to backbuffer pixels.
     */
    private float 				drawSizeToDisplaySizeRatio;
    /**
     * Last size handed to onSurfaceChanged.
     */
    private int 				frameBufferWidth;
    private int 				frameBufferHeight;

    private static String 		gameAssetsDir;

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        SystemPropertiesProxy.setContext(this);
        // This activity receives the scale callbacks; the detector is fed from onTouchEvent.
        scaleDetector = new ScaleGestureDetector(this, this);
        
        try 
    	{
			// Every native method of this class is bound by this library, so without it none could
			// run and the process exits instead of continuing.
			System.loadLibrary("glwgame");
    	}

        catch (UnsatisfiedLinkError e) 
    	{
        	Log.e(GAME_LOG_TAG, "Failed to load native library.");
			e.printStackTrace();
			System.exit(1);
		}
        
        soundManager = new SoundManager(this);
        
        adFrameEnabled = false;
        scaleFactor = 1;
        // Only the view is built here; the native game starts later, from onSurfaceChanged on the
        // GL thread.
        setupGameView();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	// Pauses the GL thread. It is resumed from onWindowFocusChanged, not from onResume.
    	if(surfaceView != null)
    		surfaceView.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    public void onLowMemory() {
    	super.onLowMemory();
    	
    	Log.w(GAME_LOG_TAG, "On Low Memory");
    	// Forwarded to native code on the UI thread, not the GL thread.
    	gameOnLowMemory();
    }

    protected void onDestroy() {
    	Log.v(GAME_LOG_TAG, "On Destroy");
    	
    	// Sound is released first; gameDestroy then runs after super.onDestroy, and the handle is
    	// cleared so later checks treat the game as stopped.
    	soundManager.onDestroy();
    	soundManager = null;
    	
        super.onDestroy();
        
    	gameDestroy();
    	
        nativeObjPointer = 0;
    }
    
    public void onConfigurationChanged(Configuration newConfig){
       super.onConfigurationChanged(newConfig);

       // Only a change to landscape rebuilds the view: clearing the reference makes setupGameView
       // create a new GLSurfaceView, reapply the stored preferences and detach the old view from
       // its container. Other orientations keep the current view.
       if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
    	   surfaceView = null;
    	   setupGameView();
       }
    }
    
    public void onWindowFocusChanged(boolean hasFocus) {
    	// Window focus, not onResume, drives sound, the GL thread and the game's paused state.
    	// Losing focus pauses sound and the game but leaves the GL thread running; onDrawFrame
    	// skips gameProcess meanwhile.
    	if(hasFocus) {
    		gameHasFocus = true;
    		soundManager.onResume();
    		
    		if(surfaceView != null)
    			surfaceView.onResume();

    		gameResumed();
    	}
    	
    	else {
    		gameHasFocus = false;    		
    		soundManager.onPause();
    		gamePaused();
    	}
    }
    
    /* Creates the OpenGL ES 2 context */ 
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
    	EGLContext glContext;

    	Log.v(GAME_LOG_TAG, "Create Context");
    	
    	// No shared context is used; CONTEXT_SPEC requests client version 2.
    	glContext = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, CONTEXT_SPEC);
    	// A failed creation is reported to GLSurfaceView as null.
    	if(glContext == null || glContext == EGL10.EGL_NO_CONTEXT) {
    		glContext = null;
    	}
    	
    	return glContext;
    }
    
    /* Called when the GL context is destroyed */
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context ) {
    	Log.v(GAME_LOG_TAG, "Destroy Context");

    	// Native code is told before the context is destroyed, so it can drop its GL objects while
    	// they still exist.
    	gameSetGfxContextLost();
    	egl.eglDestroyContext(display, context);
    }
    
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    	// Runs on the GL thread each time a surface, and possibly a new context, is created, so
    	// native code can rebuild its GL resources.
    	gameSetGfxContextRestored();
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
    	Log.v(GAME_LOG_TAG, "On Surface Changed (" + width + ", " + height + ")");
    	
    	SurfaceHolder holder = surfaceView.getHolder();
    	holder.setFixedSize(width, height);
    	
    	// NOTE: At this moment, this is actually a FrameLayout, really
    	View parent = (View) surfaceView.getParent();
    	// The ratios map the parent's measured size to the display size: a 1280x720 display with a
    	// parent measured at 1280x720 gives 1.0 for both. Without a parent the previous values
    	// stay.
    	if(parent != null) {
	    	float parentW = parent.getMeasuredWidth(); 
	    	float parentH = parent.getMeasuredHeight();
	    	
	    	DisplayMetrics dm  = new DisplayMetrics();
	    	getWindowManager().getDefaultDisplay().getMetrics(dm);

    		viewRatioW = dm.widthPixels / parentW;
	    	viewRatioH = dm.heightPixels / parentH;
    	}
    	
    	// gameStart runs on every surface change, not only the first, and its handle replaces the
    	// previous one.
    	nativeObjPointer = gameStart(width, height);
    	
    	/* Is there a better way to do this when control has failed? */
    	if( nativeObjPointer == 0 ) {
    		// When the game fails to start, continuous rendering stops and one black frame is
    		// cleared, so the screen shows black.
    		surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    		
    		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        	gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    	}
    	
    	// Stored after gameStart, whatever its result.
    	frameBufferWidth = width;
    	frameBufferHeight = height;
    }
    
    public void onDrawFrame(GL10 g) {
    	boolean keepRunning;

    	// Nothing runs without focus or a started game; gameProcess returning false ends the
    	// activity.
    	if(gameHasFocus && nativeObjPointer != 0 ) {
    		keepRunning = gameProcess();
    		
    		if( !keepRunning ) {
    			/* Quit signal has been received, quit this activity */
    			finish();
    		}
    	}
    }

    /* Scale functions */
    
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
    	// Gesture states passed to native code are 1 for begin, 2 for update and 3 for end. Each
    	// is queued so it runs on the GL thread in order with touch events.
    	surfaceView.queueEvent(new Runnable() {   		 
   		 	public void run() {
   		 		// 1: gesture started
   		 		gameSetGestureState(1, scaleFactor);
   		 	}
        });
    	
    	// Returning true lets the detector go on reporting this gesture.
    	return true;
    }
    
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    	surfaceView.queueEvent(new Runnable() {   		 
   		 	public void run() {
   		 		// 3: gesture ended
   		 		gameSetGestureState(3, scaleFactor);
   		 	}
        });    	
    }
    
    @Override
    public boolean onScale(final ScaleGestureDetector detector) {
    	// Read now: once onScale returns, the detector makes this span the previous one.
    	final float detectorFactor = detector.getScaleFactor();
    	// Multiplication and clamping both run on the GL thread: a scale of 1.8 times a factor of
    	// 1.5 gives 2.7, stored as 2.0.
    	surfaceView.queueEvent(new Runnable() {    		 	
   		 	public void run() {
   		 		scaleFactor *= detectorFactor;
            
   		 		// Don't let the object get too small or too large.
   		 		scaleFactor = Math.max(0.01f, Math.min(scaleFactor, 2.0f));
            
   		 		// 2: gesture in progress
   		 		gameSetGestureState(2, scaleFactor);
        	}
        });
   	
   		return true;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent dispatchedEvent) {
    	// Without a view or focus, returning false leaves the touch to default handling.
    	if( surfaceView == null || gameHasFocus == false) {
    		return false;
    	}
    	// The framework recycles the dispatched event once this returns, so the GL thread reads a
    	// copy and recycles it when done.
    	final MotionEvent event = MotionEvent.obtain(dispatchedEvent);
       
    	try {
    		// The detector sees the copy on the UI thread before it is queued; an index exception
    		// from it is only logged and the event still goes to the game.
    		scaleDetector.onTouchEvent(event);
    	}
    	
    	catch (ArrayIndexOutOfBoundsException aioobe) {
    		Log.e(GAME_LOG_TAG, "Oops! What happened!?");
    	}
    	
    	surfaceView.queueEvent(new Runnable() {   		 
    		 public void run() {
    			 int pEvCount = event.getPointerCount();
    			 float x, y;
    			 int r_x, r_y, act, pid;
                
    			 pEvCount = pEvCount > 2 ? 2 : pEvCount;
                
    			 /* At most two pointers are forwarded */
    			 for( int i=0; i<pEvCount; i+=1 ) {
	    			 try {
	    				 // If a pointer index is no longer valid the whole event is dropped, and
	    				 // the copy is still recycled before returning.
	    				 x = event.getX(i);
	    				 y = event.getY(i);
	    			 }
	    			 catch (Exception e) {
	    				 event.recycle();
	    				 return;
	    			 }
	                     
	    			 // Position in backbuffer pixels: at half resolution with unit view ratios, x
	    			 // = 600 becomes 0.5 * 600 * 1 = 300.
	    			 r_x = (int) (drawSizeToDisplaySizeRatio*x*viewRatioW);
	    			 r_y = (int) (drawSizeToDisplaySizeRatio*y*viewRatioH);                    
	                
	    			 // The unmasked action, pointer index bits included, is what native code
	    			 // receives for down, up, cancel and move.
	    			 act = event.getAction();
	    			 pid = event.getPointerId(i);
	                
	    			 // With a single pointer the id is always sent as 0, whatever id the platform
	    			 // assigned.
	    			 pid = (pEvCount < 2) ? 0 : pid;
	                
	    			 // ACTION_POINTER_DOWN and any action not listed below is not passed to native
	    			 // code.
	    			 switch (act & MotionEvent.ACTION_MASK) {	                	     	                	 
		    		 	case MotionEvent.ACTION_DOWN:
		    		 	case MotionEvent.ACTION_UP:
		    		 	case MotionEvent.ACTION_CANCEL:
		    		 		gameSetTouchEvent(pid, act, r_x, r_y);
				        	break;
		                
			        	case MotionEvent.ACTION_MOVE:
			        		// Prevent scale movements from dragging things around skewing the screen
			        		// which becomes quite undesirable.
			        		if(!scaleDetector.isInProgress())
			        			gameSetTouchEvent(pid, act, r_x, r_y);	 				 
				        	break;
		                
			        	case MotionEvent.ACTION_POINTER_UP: {
				 			// The lifted pointer comes from the action's index bits, not the loop
				 			// index, so each looped pointer sends an up for the same lifted id
				 			// with that pointer's own coordinates. For example action 0x0106 gives
				 			// index 1.
				 			int pointerIdx = (act & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				 			pid = event.getPointerId(pointerIdx);
				        	gameSetTouchEvent(pid, MotionEvent.ACTION_POINTER_UP, r_x, r_y);
				        	break;
			        	}
		                
		        		case MotionEvent.ACTION_HOVER_MOVE:
		        			// A hover move reaches native code as an up at the hover position.
		        			gameSetTouchEvent(pid, MotionEvent.ACTION_UP, r_x, r_y);
		        			break;
	    			 }
    			}
    			// One recycle per queued copy, after every forwarded pointer has been sent.
    			event.recycle();
    		 }
    	});

    	// Every touch that passes the first check counts as handled.
    	return true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;

        // Before the game starts, or when it failed to, every key gets default handling.
        if (nativeObjPointer == 0 ) {
        	ret = super.onKeyDown(keyCode, event);
        } else {
        	switch (keyCode) {
		    	case KeyEvent.KEYCODE_BACK:
		        case KeyEvent.KEYCODE_DPAD_UP:
		        case KeyEvent.KEYCODE_DPAD_DOWN:
		    	case KeyEvent.KEYCODE_DPAD_LEFT:
		    	case KeyEvent.KEYCODE_DPAD_RIGHT:
		    	case KeyEvent.KEYCODE_DPAD_CENTER:
		    	case KeyEvent.KEYCODE_MENU:
		    	case KeyEvent.KEYCODE_BUTTON_X:
		    	case KeyEvent.KEYCODE_BUTTON_Y:
		    	case KeyEvent.KEYCODE_BUTTON_L1:
		    	case KeyEvent.KEYCODE_BUTTON_R1:
		    	case KeyEvent.KEYCODE_BUTTON_START:
		    	case KeyEvent.KEYCODE_BUTTON_SELECT: {
		    		// Back with Alt held is sent as the O key rather than the Back code. All listed
		    		// keys are consumed.
		    		final int key = (keyCode == KeyEvent.KEYCODE_BACK && event.isAltPressed()) ? KeyEvent.KEYCODE_O : keyCode;
		        	// Consumed keys are sent to native code on the GL thread; any other key falls
		        	// to default handling below.
		        	surfaceView.queueEvent(new Runnable() {   		 
		      		 	public void run() {
		      		 		gameSetHWButtonEvent(key);
	       		 		}
		    		});
		    		ret = true;
		    		break;
		    	}
		            
		        default:
		        	ret = super.onKeyDown(keyCode, event);
		        	break;
        	}
		}

        return ret;
    }
    
    public String getLang() {
        // Language and country codes joined with nothing between: "en" and "US" give "enUS", and
        // an empty country gives just the language.
        String lang = getResources().getConfiguration().locale.getLanguage();
        String country = getResources().getConfiguration().locale.getCountry();
        
        return lang + country; 
    }
    
    public void backToOS() {
    	// The quit dialog is built on the UI thread, so this can be called from any thread. Yes
    	// finishes the activity; no only closes the dialog.
    	runOnUiThread(new Runnable() {
	   		 public void run() {
	   			AlertDialog.Builder builder = new AlertDialog.Builder(GLWGActivity.this);
	   			builder.setTitle(getString(R.string.app_full_name))
	   			.setIcon(android.R.drawable.ic_dialog_info)
	   			.setMessage(getString(R.string.dlg_quit_question))
	   			.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
	   				public void onClick(DialogInterface arg0, int arg1) {
	   					
	   					finish();
	   				}
	   			})
	   			.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
	   				public void onClick(DialogInterface arg0, int arg1) {
	   				}
	   			})
	                .show();
	   			}
	    	});
    	}
    
    public void loadWebPage(String url) {
    	// Opens the URL in whatever app handles ACTION_VIEW; startActivity throws if none does.
    	Intent i = new Intent(Intent.ACTION_VIEW);
    	i.setData(Uri.parse(url));
    	startActivity(i);
    }
    
    public void setupGameView() {
    	// A fresh container is made on every call, so the surface view must first be detached from
    	// any older one.
    	FrameLayout mainContainer = new FrameLayout(this);
    	FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
    	mainContainer.setLayoutParams(mainParams);
    	
    	// Only a null reference creates a new view; callers clear surfaceView to force a rebuild,
    	// which also reapplies the stored preferences.
    	if( surfaceView == null ) {
	    	/* Create the new surface here */
	    	surfaceView = new GLSurfaceView(this);
	    	
	    	/* Choose required GL Version */
	    	surfaceView.setEGLContextClientVersion(2);
	    	
	    	// setRenderer starts the GL thread, and GLSurfaceView requires the config chooser and
	    	// context factory to be set before it.
	    	surfaceView.setEGLConfigChooser(this);
	    	surfaceView.setEGLContextFactory(this);
	    	surfaceView.setRenderer(this);
	    	
	    	surfaceView.setFocusable(true);
	    	surfaceView.setFocusableInTouchMode(true);
	    		    
	    	/* Try if this GLSurface supports EGL Context preservation */
    		try {
    			// The method is looked up by reflection once and cached in a static. Where it does
    			// not exist, the exception is logged and the context is not preserved across
    			// pauses.
    			if( preserveGLContext == null ) {
	    			preserveGLContext = GLSurfaceView.class.getMethod("setPreserveEGLContextOnPause", boolean.class);
    			}
    			preserveGLContext.invoke(surfaceView, true);
    		} catch (Exception e) {
    			Log.v(GAME_LOG_TAG, "Preserve GLContext not supported on this device.");
    		}
	        
	        SharedPreferences settings = getSharedPreferences(GAME_PREF_FILE, Context.MODE_PRIVATE);
			boolean preferenceState = settings.getBoolean(GAME_FASTGFX_OPTION, false);
			boolean backlightOn = settings.getBoolean(GAME_KEEP_SCREEN_ON, false);

			// Applies the stored resolution choice, which changeGameScreenSize writes back to
			// preferences, and the stored keep-screen-on flag.
			changeGameScreenSize(preferenceState);
			changeBacklightSetting(backlightOn);
    	}
    	
    	// Remove all Views on the FrameLayout container so that we don't get an IllegalStateException
    	View v = (View) surfaceView.getParent();
    	if(v != null) {
    		((FrameLayout) v).removeAllViews();
    	}
    	
    	mainContainer.addView(surfaceView);
    	setContentView(mainContainer);
    }
    
    public void changeGameScreenSize(boolean toLower) {
    	DisplayMetrics dm  = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Full display size and a ratio of 1.0 are used unless toLower is set.
		float width = dm.widthPixels;
		float height = dm.heightPixels;
		drawSizeToDisplaySizeRatio = 1.0f;
	    
	    // Half size is bounded below: height at least 320, or else width at least 480, keeping the
	    // display's aspect ratio. For an 800x480 display, halving gives 400x240; 240 is under 320,
	    // so height becomes 320, width 800 * (320 / 480) = 533.3 and the ratio 0.667.
	    if(toLower == true) {
	    	width = dm.widthPixels*0.5f;
			height = dm.heightPixels*0.5f;
			
			if( height < 320.0f ) {
				height = 320.0f;
				width = dm.widthPixels*(height/dm.heightPixels);
			} else if( width < 480.0f ) {
				width = 480.0f;
				height = dm.heightPixels*(width/dm.widthPixels);
			}
			
			drawSizeToDisplaySizeRatio = (width/dm.widthPixels);
	    }
	    
	    // The choice is saved before the size is applied, so a rebuilt view reads the same
	    // setting.
	    SharedPreferences settings = getSharedPreferences(GAME_PREF_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(GAME_FASTGFX_OPTION, toLower);
		editor.commit();
		
		SurfaceHolder holder = surfaceView.getHolder();
	    // Fractional sizes are truncated, so 533.3 becomes 533.
	    holder.setFixedSize((int)width, (int)height);
    }
    
    public void changeBacklightSetting(boolean toOn) {
    	// Changes only this window's flag; toggleScreenTimeout is what stores the preference.
    	if(toOn == true) {
	    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    } else {
	    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    }
    }
    
    public void showMarketEntryWithName(final String packageName) {
    	runOnUiThread(new Runnable() {
	   		 public void run() {
   				// FLAG_ACTIVITY_NEW_TASK opens the package's market page in its own task; the
   				// intent is started on the UI thread.
   				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
   				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
   				startActivity(intent);
	   			}
	    	});
    	}
    
    public void askToRateGame() {
    	runOnUiThread(new Runnable() {
	   		 public void run() {	   			
	   			AlertDialog.Builder builder = new AlertDialog.Builder(GLWGActivity.this);
	   			builder.setTitle(getString(R.string.app_full_name))
	   			.setIcon(android.R.drawable.ic_dialog_info)
	   			.setMessage(getString(R.string.dlg_rate_question))
	   			.setPositiveButton(getString(R.string.dlg_rate_yes), new DialogInterface.OnClickListener() {
	   				public void onClick(DialogInterface arg0, int arg1) {
	   					// Native code learns the answer before the market page opens; the cancel
	   					// button reports false.
	   					gameHasBeenRated(true);
	   					showMarketEntryWithName(getPackageName());
	   				}
	   			})
	   			.setNegativeButton(getString(R.string.dlg_rate_cancel), new DialogInterface.OnClickListener() {
	   				public void onClick(DialogInterface arg0, int arg1) {
	   					gameHasBeenRated(false);
	   				}
	   			})
	                .show();
	   			}
	    	});
    }
    
    protected final native void gameHasBeenRated(boolean gotRated);

    public void askToResetGame() {
    	runOnUiThread(new Runnable() {
	   		 public void run() {	   			
	   			AlertDialog.Builder builder = new AlertDialog.Builder(GLWGActivity.this);
	   			builder.setTitle(getString(R.string.app_full_name))
	   			.setIcon(android.R.drawable.ic_dialog_info)
	   			.setMessage(getString(R.string.dlg_reset_question))
	   			.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
	   				public void onClick(DialogInterface arg0, int arg1) {
	   					// Only yes wipes the data; the no button has no listener and just closes
	   					// the dialog.
	   					gameWipeGameData();
	   				}
	   			})
	   			.setNegativeButton(getString(android.R.string.no), null)
	                .show();
	   			}
	    	});
    }
    
    /* SurfaceConfig chooser */
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
    	// At most 16 matches are examined. The lowest score wins, ties keep the earlier config,
    	// and null is returned when nothing matches.
    	EGLConfig [] configs = new EGLConfig [16];
    	EGLConfig bestConfig = null; 
    	int [] num_config = new int [1];
    	int [] attrib = new int[1];
    	int configs_found;
    	int curConfigDepth, bestDepth = 99999;
    	int ms_buffers;
    	
    	egl.eglChooseConfig( display, CONFIG_SPEC, 
    						 configs, 16, num_config);
    	configs_found = num_config[0];
    	
    	for( int i=0; i<configs_found; i+=1 ) {
    		EGLConfig curConfig = configs[i];
    		
    		// The score is the total of colour, alpha, depth and stencil bits: RGB565 with 16
    		// depth bits scores 5 + 6 + 5 + 16 = 32.
    		curConfigDepth = 0;
    		
    		egl.eglGetConfigAttrib(display, curConfig, EGL10.EGL_RED_SIZE, attrib);
    		curConfigDepth += attrib[0];
    		egl.eglGetConfigAttrib(display, curConfig, EGL10.EGL_GREEN_SIZE, attrib);
    		curConfigDepth += attrib[0];
    		egl.eglGetConfigAttrib(display, curConfig, EGL10.EGL_BLUE_SIZE, attrib);
    		curConfigDepth += attrib[0];
    		egl.eglGetConfigAttrib(display, curConfig, EGL10.EGL_ALPHA_SIZE, attrib);
    		curConfigDepth += attrib[0];
    		egl.eglGetConfigAttrib(display, curConfig, EGL10.EGL_DEPTH_SIZE, attrib);
    		curConfigDepth += attrib[0];
    		egl.eglGetConfigAttrib(display, curConfig, EGL10.EGL_STENCIL_SIZE, attrib);
    		curConfigDepth += attrib[0];
    		egl.eglGetConfigAttrib(display, curConfig, EGL10.EGL_SAMPLE_BUFFERS, attrib);
    		ms_buffers = attrib[0];
    		egl.eglGetConfigAttrib(display, curConfig, EGL10.EGL_SAMPLES, attrib);
    		// Multisampled configs grow by buffers times score times samples: 32 bits with one
    		// buffer and 4 samples scores 32 + 128 = 160, so configs without multisampling are
    		// preferred.
    		curConfigDepth += ms_buffers * curConfigDepth * attrib[0];
    		egl.eglGetConfigAttrib(display, curConfig, EGL10.EGL_RENDERABLE_TYPE, attrib);
    		egl.eglGetConfigAttrib(display, curConfig, EGL10.EGL_CONFIG_CAVEAT, attrib);
            
    		// Penalize configs that carry a caveat
    		if (attrib[0] != EGL10.EGL_NONE)
    			curConfigDepth += 9999;

			// Strict less-than keeps the first of equal scores in the order EGL returned them.
			if( curConfigDepth < bestDepth ) {
				bestDepth = curConfigDepth;
				bestConfig = curConfig;
			}
    	}
    	
    	return bestConfig;
    }
    
	/* Game crasher & Crash handler */
	
	public void gameCrashedHandler() {
		(new RuntimeException(">>>> Crashed here <<<<")).printStackTrace();
	    
		// CrashHandler is started with this process id under the extra key "pid"; the trace
		// printed above only records where the call came from.
		Intent crashDialog = new Intent(this, CrashHandler.class);
		crashDialog.putExtra("pid", android.os.Process.myPid());
		
		startActivity(crashDialog);		
	}
	
	/* EGL Helper tests, for higher API level */
	
	private static Method preserveGLContext = null;
	
	public void toggleFrameLayout(final boolean newAdFrameEnabledState) {
	}
    
    public void toggleScreenTimeout(final boolean toOn) {
    	// The choice is saved and then applied on the UI thread, so a later setupGameView rebuild
    	// restores the same flag.
    	runOnUiThread(new Runnable() {
	   		 public void run() {
	   			 SharedPreferences settings = getSharedPreferences(GAME_PREF_FILE, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(GAME_KEEP_SCREEN_ON, toOn);
				editor.commit();
	   			changeBacklightSetting(toOn);
	   			}
	    	});
    }
    
    public void switchResolution(final boolean toLower) {
    	runOnUiThread(new Runnable() {
	   		 public void run() {
	   			// With no view there is nothing to rebuild, and the preference is left unchanged.
	   			if( surfaceView == null ) {
	   				return;
	   			} else {
		   			DisplayMetrics dm  = new DisplayMetrics();
			    	getWindowManager().getDefaultDisplay().getMetrics(dm);
	   			
		   			// Resolution is switched only when the display is taller than 320 pixels.
		   			// Clearing surfaceView makes setupGameView build a new view that reads the
		   			// saved choice.
		   			if(dm.heightPixels > 320) {
		   				/* Regenerate the base view surface */
		   				surfaceView = null;
		   				
		   				SharedPreferences settings = getSharedPreferences(GAME_PREF_FILE, Context.MODE_PRIVATE);
		   				SharedPreferences.Editor editor = settings.edit();
		   				
		   				editor.putBoolean(GAME_FASTGFX_OPTION, toLower);
		   				editor.commit();
		   				
		   				setupGameView();
		   			}
	   			}
	   			}
	    	});	    	
    }

	/**
	 * Implemented in the glwgame library; the gesture, touch and key calls are made from runnables
	 * on the GL thread.
	 */
	protected final native void gameCrasher();
	protected final native void gameCancelQuitRequest();
	protected final native void gameWipeGameData();
	protected final native void gameSetGestureState(int gestureState, float scale);
	protected final native void gameSetHWButtonEvent(int code);
	protected final native void gameSetTouchEvent(int pid, int actionType, int x, int y);
	
	protected final native void gameSetAppFilesPath(String externalFilesDir);
	protected final native void gameSetAppCachePath(String cacheDir);
	protected final native void gameSetWadPath(String wadPath);

	/* Returns true when the host resolves to the loopback address */
	public boolean CheckHost(Context context, String host) {
	    // Resolves the given host, or a fixed default when it is null or empty, and reports
	    // whether it resolved to 127.0.0.1. No active or connected network, a failed lookup or any
	    // other address gives false. InetAddress.getByName blocks on a DNS lookup.
	    ConnectivityManager cm = (ConnectivityManager) context
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = cm.getActiveNetworkInfo();

	    // There are no active networks.
	    if( ni == null )
	       return false;

	    if(ni.isConnected()) {
	        try {
	            InetAddress ipAddr;

	            if(host != null && host.length() > 0) {
	                ipAddr = InetAddress.getByName(host);
	            }
	            else {
	                ipAddr = InetAddress.getByName("analytics.admob.com"); 
	            }

	            if(ipAddr.getHostAddress().equals("127.0.0.1")) {
	                return true;
	            }

	        }
	        catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
 
	    return false;
	}
	
	protected final native void gameSubmitResult(int resultCode, int resultValue);
	/**
	 * gameStart and gameProcess run on the GL thread from onSurfaceChanged and onDrawFrame;
	 * gamePaused, gameResumed, gameOnLowMemory and gameDestroy are called from activity callbacks
	 * on the UI thread.
	 */
	protected final native void gameSetGfxContextRestored();
	protected final native void gameSetGfxContextLost();
	protected final native void gameOnLowMemory();
	protected final native boolean gameProcess();
	protected final native void gamePaused();
	protected final native void gameResumed();
	protected final native void gameDestroy();
	protected final native int gameStart(int width, int height);
}
