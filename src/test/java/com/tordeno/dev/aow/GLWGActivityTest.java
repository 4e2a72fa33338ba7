/*
 * Robolectric tests that drive GLWGActivity on a 1280x720 dp display by calling its lifecycle,
 * renderer, input, EGL and dialog methods directly. What reached the engine is read back as
 * messages logged under the "glwgame" tag. Engine calls are queued to the GL thread, so engine()
 * first pushes a latch through that queue and waits for it. GL10 and EGL10 are dynamic proxies
 * that record the names of the methods called on them. play() gives the order a device uses:
 * window focus, then surface created, then surface changed.
 */
package com.tordeno.dev.aow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** GLWGActivity with the engine stand-in; the test calls what the GL thread or the engine would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-mdpi")
public class GLWGActivityTest {
    /**
     * Receives the name of every GL method the activity calls, in call order.
     */
    private final List<String> glCalls = new ArrayList<>();
    /**
     * The handler returns null for every call, so only GL methods returning void or an object can
     * be recorded without failing.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> {
                glCalls.add(method.getName());
                return null;
            });
    /**
     * Kept so a test can later drive the activity to destroy.
     */
    private ActivityController<GLWGActivity> controller;
    private GLWGActivity activity;

    @Before
    public void clearLog() {
        ShadowLog.clear();
    }

    private GLWGActivity start() {
        // setup() runs create, start and resume, so the activity already has its GL view when this
        // returns.
        controller = Robolectric.buildActivity(GLWGActivity.class).setup();
        return activity = controller.get();
    }

    /** Start, focus and a surface, as a device gives them. */
    private GLWGActivity play(int width, int height) {
        // Focus comes first because frames and touches are ignored until the window has it, as
        // framesWaitForFocus and the touch tests show.
        start().onWindowFocusChanged(true);
        activity.onSurfaceCreated(gl, null);
        activity.onSurfaceChanged(gl, width, height);
        return activity;
    }

    private GLSurfaceView glView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Relies on the layout: the content view's first child is a container whose first child is
        // the GLSurfaceView.
        return (GLSurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** What the engine was told, once the GL thread has run what was queued to it. */
    private List<String> engine() throws InterruptedException {
        // The GL thread runs queued events in order, so once this latch counts down, everything
        // queued before it has reached the log.
        CountDownLatch done = new CountDownLatch(1);
        glView().queueEvent(done::countDown);
        // A GL thread stuck for ten seconds fails the test instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The log is cleared only in clearLog, so each call returns every engine message since the
        // test began, not just the new ones.
        return ShadowLog.getLogsForTag("glwgame").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private List<String> touches() throws InterruptedException {
        return engine().stream().filter(call -> call.startsWith("gameSetTouchEvent")).collect(Collectors.toList());
    }

    /**
     * Each pointer is {id, x, y}. The action may carry a pointer index shifted into its upper
     * bits, as the pointer-up cases do.
     */
    private static MotionEvent touch(int action, float[]... pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
        for (int i = 0; i < pointers.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = (int) pointers[i][0];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[i][1];
            coords[i].y = pointers[i][2];
        }
        // The two 1s are the x and y precision; meta state, button state, device id, edge flags,
        // source and flags are all 0.
        return MotionEvent.obtain(0, 0, action, pointers.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(GLWGActivity.GAME_PREF_FILE, 0);
    }

    private boolean keepsScreenOn() {
        // Reads the window flag directly, so it reflects what the activity applied and not what it
        // stored.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Preferences are seeded before start so the activity reads them at creation. With
     * FastGrafixSelected on, touches reach the engine at half scale: (1000, 500) becomes (500,
     * 250). Each onDrawFrame yields one gameProcess, and back arrives as button 4 and finishes the
     * activity.
     */
    @Test
    public void startsTheGame() throws Exception {
        preferences().edit().putBoolean("FastGrafixSelected", true).putBoolean("KeepScreenOn", true).commit();
        play(640, 360);
        assertTrue(activity.getApplication() instanceof GLWGApp);
        assertTrue(keepsScreenOn());

        activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[] {0, 1000, 500}));
        engine();
        activity.onDrawFrame(gl);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        engine();
        activity.onDrawFrame(gl);
        assertEquals(Arrays.asList("gameResumed", "gameSetGfxContextRestored", "gameStart 640 360",
                "gameSetTouchEvent 0 0 500 250", "gameProcess", "gameSetHWButtonEvent 4", "gameProcess"), engine());
        assertTrue(activity.isFinishing());
    }

    /**
     * A 0x0 surface makes the start fail: rendering switches to when-dirty, only clearColor and
     * clear are issued, and later frames never call gameProcess.
     */
    @Test
    public void failedStartOnlyClearsTheScreen() throws Exception {
        play(0, 0);
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, glView().getRenderMode());
        assertEquals(Arrays.asList("glClearColor", "glClear"), glCalls);
        activity.onDrawFrame(gl);
        assertFalse(engine().contains("gameProcess"));
    }

    /**
     * A surface without window focus still produces no gameProcess when a frame is drawn.
     */
    @Test
    public void framesWaitForFocus() throws Exception {
        start().onSurfaceChanged(gl, 640, 360);
        activity.onDrawFrame(gl);
        assertFalse(engine().contains("gameProcess"));
    }

    /**
     * The GL view's parent is measured at 640x180 while the surface is 1280x720, giving ratios of
     * 2 across and 4 down: a touch at (100, 100) is sent as (200, 400).
     */
    @Test
    public void surfaceChangeMeasuresTheViewRatios() throws Exception {
        start().onWindowFocusChanged(true);
        View parent = (View) glView().getParent();
        parent.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(180, View.MeasureSpec.EXACTLY));
        activity.onSurfaceChanged(gl, 1280, 720);
        activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[] {0, 100, 100}));
        assertEquals(Arrays.asList("gameSetTouchEvent 0 0 200 400"), touches());
    }

    /** An EGL that offers the given configs: red, green, blue, alpha, depth, stencil, sample buffers, samples, caveat. */
    private static EGL10 egl(List<String> calls, EGLContext created, int[]... configs) {
        EGLConfig[] handles = new EGLConfig[configs.length];
        for (int i = 0; i < configs.length; i++) {
            // Each handle is a fresh anonymous object, so handles compare by identity and each
            // proxy has its own set.
            handles[i] = new EGLConfig() {};
        }
        List<Integer> attributes = Arrays.asList(EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE,
                EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE, EGL10.EGL_SAMPLE_BUFFERS,
                EGL10.EGL_SAMPLES, EGL10.EGL_CONFIG_CAVEAT);
        return (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] {EGL10.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    switch (method.getName()) {
                        case "eglChooseConfig":
                            // The caller's array must hold every handle, because the count
                            // argument is not consulted.
                            System.arraycopy(handles, 0, (EGLConfig[]) args[2], 0, handles.length);
                            ((int[]) args[4])[0] = handles.length;
                            return true;
                        case "eglGetConfigAttrib":
                            // The attribute arrives boxed, so indexOf matches it against the
                            // listed EGL constants by value.
                            int attribute = attributes.indexOf(args[2]);
                            ((int[]) args[3])[0] = attribute < 0 ? 0
                                    : configs[Arrays.asList(handles).indexOf(args[1])][attribute];
                            return true;
                        case "eglCreateContext":
                            calls.add(Arrays.toString((int[]) args[3]));
                            return created;
                        default:
                            return true;
                    }
                });
    }

    /**
     * Five configs are offered: 8888 with depth 24, multisampled 565, a 565 with the slow caveat,
     * and two identical plain 565s. The first plain one is expected to win. An EGL that offers no
     * configs yields null.
     */
    @Test
    public void chooseConfigRanksTheMatches() {
        start();
        int none = EGL10.EGL_NONE;
        int[] deep = {8, 8, 8, 8, 24, 8, 0, 0, none};
        int[] multisampled = {5, 6, 5, 0, 16, 0, 1, 4, none};
        int[] slow = {5, 6, 5, 0, 16, 0, 0, 0, EGL10.EGL_SLOW_CONFIG};
        int[] plain = {5, 6, 5, 0, 16, 0, 0, 0, none};
        List<String> calls = new ArrayList<>();
        EGL10 egl = egl(calls, null, deep, multisampled, slow, plain, plain.clone());
        EGLConfig[] offered = new EGLConfig[5];
        // Fills offered with this proxy's handles so assertSame can compare them with what
        // chooseConfig returns.
        egl.eglChooseConfig(null, null, offered, 5, new int[1]);
        assertSame(offered[3], activity.chooseConfig(egl, null));
        assertNull(activity.chooseConfig(egl(calls, null), null));
    }

    @Test
    public void contextIsEs2AndItsLossReachesTheEngineFirst() throws Exception {
        start();
        List<String> calls = new ArrayList<>();
        EGLContext context = new EGLContext() {
            public javax.microedition.khronos.opengles.GL getGL() {
                return null;
            }
        };
        // The context EGL creates is returned unchanged.
        assertSame(context, activity.createContext(egl(calls, context), null, null));
        // Entry 0 is the method name and entry 1 the attribute list: client version 2, terminated
        // by EGL_NONE.
        assertEquals("[12440, 2, 12344]", calls.get(1));
        // EGL_NO_CONTEXT from EGL turns into null.
        assertNull(activity.createContext(egl(calls, EGL10.EGL_NO_CONTEXT), null, null));

        List<String> log = new ArrayList<>();
        EGL10 egl = (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] {EGL10.class},
                (proxy, method, args) -> log.addAll(engine()));
        activity.destroyContext(egl, null, context);
        assertEquals(Arrays.asList("gameSetGfxContextLost"), log);
    }

    @Test
    public void lifecycleReachesTheEngine() throws Exception {
        play(640, 360);
        // Losing and regaining focus reach the engine as gamePaused and then gameResumed.
        activity.onWindowFocusChanged(false);
        activity.onWindowFocusChanged(true);
        activity.onLowMemory();
        GLSurfaceView portraitView = glView();
        Configuration portrait = new Configuration(activity.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        activity.onConfigurationChanged(portrait);
        // Changing to portrait keeps the same GL view.
        assertSame(portraitView, glView());
        Configuration landscape = new Configuration(portrait);
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(landscape);
        // Changing back to landscape builds a new GL view.
        assertNotSame(portraitView, glView());
        List<String> calls = engine();
        // The first three entries are the resume, context restore and start from play().
        assertEquals(Arrays.asList("gamePaused", "gameResumed", "gameOnLowMemory"), calls.subList(3, calls.size()));
        controller.destroy();
        // gameDestroy is the seventh message, read straight from the log without queuing anything
        // onto the GL view.
        assertEquals("gameDestroy", ShadowLog.getLogsForTag("glwgame").get(6).msg);
    }

    /**
     * Engine touch messages are "first action x y". DOWN is "0 0", MOVE is "0 2", and hover move
     * is sent as "0 1", the same as UP. For a pointer up, the first field is the lifted pointer's
     * id.
     */
    @Test
    public void touchesForwardPointerIdsAndActions() throws Exception {
        start();
        // Before focus, touches are rejected and nothing is forwarded.
        assertFalse(activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[] {3, 10, 20})));
        activity.onWindowFocusChanged(true);
        assertTrue(activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[] {3, 10, 20})));
        activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, new float[] {3, 11, 21}));
        // Pointer index 1 is id 7, so it is sent as "7 6" once for each of the first two pointers'
        // coordinates; the third pointer at (50, 60) is not sent.
        activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[] {5, 10, 20}, new float[] {7, 30, 40}, new float[] {9, 50, 60}));
        activity.onTouchEvent(touch(MotionEvent.ACTION_HOVER_MOVE, new float[] {5, 12, 22}));
        // The framework recycles an event once it is handled, here before the GL thread gets to it
        CompletableFuture<Void> glThreadBusy = new CompletableFuture<>();
        // Blocks the GL thread until complete, so the UP below is still queued when its event is
        // recycled.
        glView().queueEvent(glThreadBusy::join);
        MotionEvent up = touch(MotionEvent.ACTION_UP, new float[] {3, 13, 23});
        activity.onTouchEvent(up);
        up.recycle();
        // Obtained after the recycle, so it may reuse the pooled object. The expected (13, 23)
        // shows the activity copied the values when it handled the event.
        touch(MotionEvent.ACTION_MOVE, new float[] {3, 99, 99});
        glThreadBusy.complete(null);
        assertEquals(Arrays.asList("gameSetTouchEvent 0 0 10 20", "gameSetTouchEvent 0 2 11 21",
                "gameSetTouchEvent 7 6 10 20", "gameSetTouchEvent 7 6 30 40", "gameSetTouchEvent 0 1 12 22",
                "gameSetTouchEvent 0 1 13 23"), touches());
    }

    /**
     * Two pointers start 100 apart and spread to 300 and then 500 apart. Moves during the pinch
     * are held back, and gesture states go 1 (begin), 2 (scaling), 3 (end). 1.66667 matches the
     * span growing from 300 to 500. The final pointer up is sent for both pointers with the lifted
     * id 1.
     */
    @Test
    public void pinchHoldsMovesBackAndReportsGestureStates() throws Exception {
        start().onWindowFocusChanged(true);
        int secondPointer = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        MotionEvent[] pinch = {touch(MotionEvent.ACTION_DOWN, new float[] {0, 500, 300}),
                touch(MotionEvent.ACTION_POINTER_DOWN | secondPointer, new float[] {0, 500, 300}, new float[] {1, 600, 300}),
                touch(MotionEvent.ACTION_MOVE, new float[] {0, 400, 300}, new float[] {1, 700, 300}),
                touch(MotionEvent.ACTION_MOVE, new float[] {0, 300, 300}, new float[] {1, 800, 300}),
                touch(MotionEvent.ACTION_POINTER_UP | secondPointer, new float[] {0, 300, 300}, new float[] {1, 800, 300})};
        for (MotionEvent event : pinch) {
            activity.onTouchEvent(event);
            // Draining after each event keeps the GL queue in step with the gesture.
            engine();
        }
        assertEquals(Arrays.asList("gameResumed", "gameSetTouchEvent 0 0 500 300", "gameSetGestureState 1 1",
                "gameSetGestureState 2 1", "gameSetGestureState 2 1.66667", "gameSetGestureState 3 1.66667", "gameSetTouchEvent 1 6 300 300",
                "gameSetTouchEvent 1 6 800 300"), engine());
    }

    private ScaleGestureDetector detector(float factor) {
        // Overrides only getScaleFactor, so the activity's callbacks see a fixed factor.
        return new ScaleGestureDetector(activity, activity) {
            @Override
            public float getScaleFactor() {
                return factor;
            }
        };
    }

    /**
     * Scale factors multiply and are clamped to between 0.01 and 2. The steps are 1, then 1.5,
     * then 2.25 clamped to 2, then 0.002 clamped to 0.01. End reports the last value and ignores
     * its own factor.
     */
    @Test
    public void scaleCompoundsWithinItsLimits() throws Exception {
        start();
        activity.onScaleBegin(detector(1.5f));
        activity.onScale(detector(1.5f));
        activity.onScale(detector(1.5f));
        activity.onScale(detector(0.001f));
        activity.onScaleEnd(detector(1));
        assertEquals(Arrays.asList("gameSetGestureState 1 1", "gameSetGestureState 2 1.5", "gameSetGestureState 2 2",
                "gameSetGestureState 2 0.01", "gameSetGestureState 3 0.01"), engine());
    }

    private boolean key(int code, int meta) {
        // Passes meta as the event's meta state so modifier keys can be tested.
        return activity.onKeyDown(code, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
    }

    /**
     * Listed keys return true even before the game starts, but are sent only after
     * onSurfaceChanged has started it. DPAD_UP goes out as 19, BUTTON_SELECT as 109, and back with
     * Alt held as 43 instead of 4. KEYCODE_A is not listed and returns false.
     */
    @Test
    public void listedKeysReachTheEngineOnceItRuns() throws Exception {
        start();
        assertTrue(key(KeyEvent.KEYCODE_BACK, 0));
        assertTrue(engine().isEmpty());
        activity.onSurfaceChanged(gl, 640, 360);
        assertTrue(key(KeyEvent.KEYCODE_DPAD_UP, 0));
        assertTrue(key(KeyEvent.KEYCODE_BACK, KeyEvent.META_ALT_ON));
        assertTrue(key(KeyEvent.KEYCODE_BUTTON_SELECT, 0));
        assertFalse(key(KeyEvent.KEYCODE_A, 0));
        assertEquals(Arrays.asList("gameStart 640 360", "gameSetHWButtonEvent 19", "gameSetHWButtonEvent 43",
                "gameSetHWButtonEvent 109"), engine());
    }

    /**
     * Idling after the click runs the dialog's handler and dismissal before the test checks that
     * it closed.
     */
    private void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /**
     * A negative rating answer tells the engine false. A positive one tells it true and opens the
     * store page in a new task. Confirming a reset wipes the game data, loadWebPage opens an
     * ACTION_VIEW intent, and backToOS finishes only on a positive answer.
     */
    @Test
    public void dialogsAndLinks() throws Exception {
        start();
        // The language tag joins the default locale's language and country.
        assertEquals("enUS", activity.getLang());
        activity.askToRateGame();
        answer(AlertDialog.BUTTON_NEGATIVE);
        activity.askToRateGame();
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.tordeno.dev.aow", store.getDataString());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        activity.askToResetGame();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("gameHasBeenRated false", "gameHasBeenRated true", "gameWipeGameData"), engine());

        activity.loadWebPage("https://example.com/news");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://example.com/news", page.getDataString());

        activity.backToOS();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.backToOS();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsAreStoredAndApplied() throws Exception {
        start().onWindowFocusChanged(true);
        // Each toggle updates both the window flag and the stored preference.
        activity.toggleScreenTimeout(true);
        assertTrue(keepsScreenOn() && preferences().getBoolean("KeepScreenOn", false));
        activity.toggleScreenTimeout(false);
        assertFalse(keepsScreenOn() || preferences().getBoolean("KeepScreenOn", true));

        GLSurfaceView fullSize = glView();
        // Reduced resolution replaces the GL view and stores the choice; touches are then halved,
        // so (1000, 500) is sent as (500, 250).
        activity.switchResolution(true);
        assertNotSame(fullSize, glView());
        assertTrue(preferences().getBoolean("FastGrafixSelected", false));
        activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[] {0, 1000, 500}));
        assertEquals(Arrays.asList("gameSetTouchEvent 0 0 500 250"), touches());
    }

    /**
     * Reduced size keeps height 320 in landscape or width 480 in portrait. On 800x480 the scale is
     * 320/480, so (300, 300) becomes (200, 200). On 480x800 the width is already 480, so (300,
     * 300) is sent unchanged.
     */
    @Test
    @Config(qualifiers = "w800dp-h480dp-mdpi")
    public void reducedSizeKeepsHeight320OrWidth480() throws Exception {
        start().onWindowFocusChanged(true);
        activity.changeGameScreenSize(true);
        activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[] {0, 300, 300}));
        RuntimeEnvironment.setQualifiers("w480dp-h800dp-mdpi");
        activity.changeGameScreenSize(true);
        activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[] {0, 300, 300}));
        assertEquals(Arrays.asList("gameSetTouchEvent 0 0 200 200", "gameSetTouchEvent 0 0 300 300"), touches());
    }

    /**
     * A 480x320 display is already at the reduced size, so switching keeps the view and stores
     * nothing.
     */
    @Test
    @Config(qualifiers = "w480dp-h320dp-mdpi")
    public void smallDisplayKeepsItsResolution() {
        start();
        GLSurfaceView view = glView();
        activity.switchResolution(true);
        assertSame(view, glView());
        assertFalse(preferences().getBoolean("FastGrafixSelected", true));
    }

    @Test
    public void checkHostAcceptsOnlyTheLoopbackAddress() {
        Context context = start();
        assertTrue(activity.CheckHost(context, "127.0.0.1"));
        assertTrue(activity.CheckHost(context, ""));
        assertFalse(activity.CheckHost(context, "127.0.0.2"));
        assertFalse(activity.CheckHost(context, "unknown.host.invalid"));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(activity.CheckHost(context, "127.0.0.1"));
    }
}
