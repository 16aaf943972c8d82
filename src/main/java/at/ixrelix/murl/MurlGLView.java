/*
 * Hosts the engine's drawing surface on Android and passes platform input to the native engine
 * through MurlJniBridge, using a native platform handle fetched in start. Surface callbacks,
 * lifecycle events, focus changes and keyboard show and hide requests go to a MurlRenderThread
 * that start creates, so start must run before any of them. Touch, sensor, orientation, back and
 * key-up events are only forwarded while the view is active. Touch positions are normalized to
 * -1..1, and sensor axes are rotated when the configuration marks the device's natural orientation
 * as landscape. checkListeners matches the sensors, location updates and orientation listener the
 * engine wants against what is registered, and applies a requested screen orientation through
 * MurlPlatform.
 */
package at.ixrelix.murl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * Acts as its own surface callback and sensor listener: init registers it with the SurfaceHolder,
 * and checkListeners registers it with the SensorManager for each sensor the engine currently
 * wants.
 */
public class MurlGLView
	extends SurfaceView
    implements SurfaceHolder.Callback, SensorEventListener
{
	private Context mContext;
	/**
	 * Gate for the paths that call into the native engine; touch, sensor, orientation, back and
	 * key-up handling do nothing while it is false. It is read and written only through the
	 * synchronized accessors.
	 */
	private boolean mActive = false;
	/**
	 * Passed as the first argument to the MurlJniBridge calls; it holds 0 until start fetches it
	 * from the platform's bridge.
	 */
	private long mNativePlatformHandle;
	private MurlPlatform mPlatform;
	private MurlConfiguration mConfiguration;
    private MurlRenderThread mRenderThread;

	/* surface object */
	public SurfaceHolder surfaceHolder;

	/* memory warning administration */
	private boolean mLowMemory = false;

    /* input */
    private SensorManager mSensorManager;
    /**
     * Default sensors looked up once in init. Each stays null when the device lacks it, and a null
     * sensor is never wanted in checkListeners.
     */
    private Sensor mAccelerometer;
    private Sensor mGyroscope;
    private Sensor mHeading;
    private MurlLocationDevice mLocationDevice;
    private OrientationEventListener mOrientationListener;

    /**
     * What the engine currently asks for, recomputed on each checkListeners call. The Registered
     * flags below record what is actually registered, so a sensor is registered or unregistered
     * only when the two differ.
     */
    private boolean mAccelerometerWanted = false;
    private boolean mGyroscopeWanted = false;
    private boolean mHeadingWanted = false;
    private boolean mLocationWanted = false;

    private boolean mAccelerometerRegistered = false;
    private boolean mGyroscopeRegistered = false;
    private boolean mHeadingRegistered = false;
    private boolean mLocationRegistered = false;

    /**
     * mOrientationWanted is set by setOrientationActive. mOrientationRegistered is left unchanged
     * across a pause, so the listener can be re-enabled on resume.
     */
    private boolean mOrientationWanted = false;
    private boolean mOrientationRegistered = false;

    /**
     * Engine-requested orientation flag and the last value applied. Both start at -1, so nothing
     * is requested from the platform until setDisplaySurfaceOrientation stores a different value
     * and checkListeners sees the difference.
     */
    private int mDisplaySurfaceOrientation = -1;
    private int mLastDisplaySurfaceOrientation = -1;
    /**
     * Copy of the system auto-rotate setting, sent with every orientation change. It stays 1 until
     * loadAutoRotateSetting reads the setting, and falls back to 1 when the setting is missing.
     */
    private int mAutoRotate = 1;

    /**
     * Time of the last sample used for shake detection. Starting at 0 makes the first sample's
     * time difference the whole wall-clock time, so its computed speed is near zero.
     */
    private long mLastAccelerometerTime = 0;
    /**
     * Zero means no shake is in progress; otherwise it holds the wall-clock millisecond at which
     * the current shake started.
     */
    private long mShakeStartTime = 0;
    /**
     * Negated accelerometer values from the last sample taken for shake detection, not from every
     * event; they are not smoothed.
     */
    private float mLastFilteredX = 0.0f;
    private float mLastFilteredY = 0.0f;
    private float mLastFilteredZ = 0.0f;

    /**
     * Unmodified accelerometer values from the latest event, kept because handleHeading needs
     * gravity alongside each magnetic field event.
     */
    private float mAccelRawX = 0.0f;
    private float mAccelRawY = 0.0f;
    private float mAccelRawZ = 0.0f;

    /**
     * Read from the engine while active and not paused, and passed to startUpdates when location
     * gets registered. Later changes take effect only after location is unregistered and
     * registered again.
     */
    private float mLocationDistanceFilter = 0.0f;
    private float mLocationAccuracy = 0.0f;

    /*
     * Keyboard.
     */
    public MurlInputConnection inputConnection = null;

    /**
     * Stored EditorInfo input type and action, copied into the editor info each time
     * onCreateInputConnection runs.
     */
    private int mKeyboardInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    private int mKeyboardImeAction = EditorInfo.IME_NULL;
    
	//###########################################################
	/**
	 * Constructor.
	 *
	 * @param context
	 *            View context.
	 * @param attributes
	 *            View attributes.
	 */
	public MurlGLView(Context context, AttributeSet attributes) {
		super(context, attributes);
		init(context);
	}
    public MurlGLView(Context context) {
        super(context);
        init(context);
    }

    /**
	 * Initialization method called by constructors.
     * Sets up the surface, the sensors, the location device,
	 * the orientation listener and the touch listener.
	 *
	 * @param context
	 *            Our context.
	 */
	private void init(Context context) {
		// Focus in touch mode lets the view receive key events and be the target of the soft
		// keyboard.
		setFocusable(true);
		setFocusableInTouchMode(true);
		mContext = context;

		// set callback for the surface
		surfaceHolder = getHolder();
		// Surface lifecycle events come back to this view, which hands them to the render thread.
		surfaceHolder.addCallback(this);
		surfaceHolder.setFormat(PixelFormat.RGBA_8888);

        String logString = "";

        // Get an instance of the SensorManager.
        mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // Without a sensor manager all three sensors stay null, so announceListeners reports none
        // and checkListeners never wants any of them.
        if (mSensorManager != null) {
            logString = "MurlGLView::init(): Sensor manager available";
            MurlLog.log("Murl", logString);
            // Get all sensors.
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (mAccelerometer != null) {
                logString = "MurlGLView::init(): Accelerometer device available: " + mAccelerometer.toString();
                MurlLog.log("Murl", logString);
            } else {
                logString = "MurlGLView::init(): No accelerometer device available";
                MurlLog.log("Murl", logString);
            }

            mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            if (mGyroscope != null) {
                logString = "MurlGLView::init(): Gyroscope device available: " + mGyroscope.toString();
                MurlLog.log("Murl", logString);
            } else {
                logString = "MurlGLView::init(): No gyroscope device available";
                MurlLog.log("Murl", logString);
            }

            mHeading = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (mHeading != null) {
                logString = "MurlGLView::init(): Heading device available: " + mHeading.toString();
                MurlLog.log("Murl", logString);
            } else {
                logString = "MurlGLView::init(): No heading device available";
                MurlLog.log("Murl", logString);
            }
        } else {
            logString = "MurlGLView::init(): Sensor manager not available";
            MurlLog.log("Murl", logString);
        }

        // Alloc location object
        mLocationDevice = new MurlLocationDevice(getContext(), this);
        // isAvailable is asked again in announceListeners and checkListeners, so this check only
        // logs.
        if (mLocationDevice.isAvailable()) {
            logString = "MurlGLView::init(): Location device available";
            MurlLog.log("Murl", logString);
        } else {
            logString = "MurlGLView::init(): Location device not available";
            MurlLog.log("Murl", logString);
        }

        // Setup orientation listener.
        mOrientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (isActive()) {
                    // On landscape-natural devices 270 is added to refer the reading to portrait.
                    // ORIENTATION_UNKNOWN is passed unchanged so the engine can still recognize
                    // it. Example: a reading of 30 becomes 300.
                    if (mConfiguration.mIsLandscapeNatural && orientation != ORIENTATION_UNKNOWN) {
                        orientation += 270;
                    }

                    // Sends the auto-rotate value last read by loadAutoRotateSetting with each
                    // reading.
                    MurlJniBridge.OrientationChanged(mNativePlatformHandle, orientation, mAutoRotate);
                }
            }
        };

		/* setup OnTouchListener: */
		this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (isActive()) {
					// The low byte gives the action. For pointer down and pointer up, the upper
					// bits give the index of the pointer that changed; this index is 0 for
					// ACTION_DOWN and ACTION_UP.
					final int maskedAction = event.getAction() & MotionEvent.ACTION_MASK;
					final int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

					// A pointer's id stays fixed for the whole contact while its index can change
					// between events, so the engine receives ids.
					final int pointerId = event.getPointerId(index);

                    float pointX, pointY;

					switch (maskedAction) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_POINTER_DOWN:

                            // Normalizes to -1..1 with y flipped so the top edge is +1. Example:
                            // on an 800x1200 view, a touch at (200, 300) gives x = 200/800*2-1 =
                            // -0.5 and y = -(300/1200*2-1) = 0.5.
                            pointX = ((event.getX(index) / MurlGLView.this.getWidth()) * 2.0f) - 1.0f;
                            pointY = -(((event.getY(index) / MurlGLView.this.getHeight()) * 2.0f) - 1.0f);

                            MurlJniBridge.TouchDown(mNativePlatformHandle, pointerId, pointX, pointY);

							return true;

						case MotionEvent.ACTION_MOVE:

							// A move event carries the positions of all pointers, so each one is
							// reported, not just the one at the action index.
							for (int i = 0; i < event.getPointerCount(); i++) {

								final int movePointerId = event.getPointerId(i);

                                pointX = ((event.getX(i) / MurlGLView.this.getWidth()) * 2.0f) - 1.0f;
                                pointY = -(((event.getY(i) / MurlGLView.this.getHeight()) * 2.0f) - 1.0f);

                                MurlJniBridge.TouchMove(mNativePlatformHandle, movePointerId, pointX, pointY);
                            }

							return true;

						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_POINTER_UP:

                            pointX = ((event.getX(index) / MurlGLView.this.getWidth()) * 2.0f) - 1.0f;
                            pointY = -(((event.getY(index) / MurlGLView.this.getHeight()) * 2.0f) - 1.0f);

                            MurlJniBridge.TouchUp(mNativePlatformHandle, pointerId, pointX, pointY);

							return true;

						case MotionEvent.ACTION_CANCEL:

							// Cancel ends every pointer at once and carries no position to
							// forward.
							for (int i = 0; i < event.getPointerCount(); i++) {

								final int cancelPointerId = event.getPointerId(i);

                                MurlJniBridge.TouchCancel(mNativePlatformHandle, cancelPointerId);

							}

							return true;
					}
					// Other actions, and all touches while inactive, are left unhandled by
					// returning false.
					return false;
				}
				return false;
			}
		});
	}

    /**
     * Synchronized so that a change made on one thread is seen by any thread that checks isActive.
     */
    public synchronized void setActive(boolean active) {
        this.mActive = active;
    }

    public synchronized boolean isActive() {
        return mActive;
    }

    public long getNativePlatformHandle() {
        return mNativePlatformHandle;
    }

	//###########################################################
    /*
     * Overridden surfaceCreated event.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The three surface callbacks go straight to the render thread, which start creates.
        mRenderThread.onSurfaceCreated();
    }

    /*
     * Overridden surfaceDestroyed event.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mRenderThread.onSurfaceDestroyed();
    }

    /*
     * Overridden surfaceChanged event.
     * Notify engine about potential changes in the surface size.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The size passed on is the surface buffer's, which setDisplaySurfaceSize can fix
        // independently of the view size.
        mRenderThread.onSurfaceChanged(width, height);
    }

	/*
	 * Overridden onMeasure event.
	 */
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// onMeasure and onLayout keep the default behavior and only log; the measure specs are
		// logged in their packed form.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		MurlLog.log("Murl", "MurlGLView::onMeasure(): w=" + widthMeasureSpec + ", h=" + heightMeasureSpec);
	}

	/*
	 * Overridden onLayout event.
	 */
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		MurlLog.log("Murl", "MurlGLView::onLayout(): l=" + l + " r=" + r + " t=" + t + " b=" + b);
	}

    public void start(MurlPlatform platform, MurlConfiguration configuration) {
        mPlatform = platform;
        // The handle is fetched before the render thread starts, so the thread sees it already
        // set.
        mNativePlatformHandle = platform.getJniBridge().GetNativePlatform();
        mConfiguration = configuration;

        // The render thread receives this view, the platform and the configuration; the lifecycle,
        // surface and keyboard calls below are delegated to it.
        mRenderThread = new MurlRenderThread(this, platform, configuration);
        mRenderThread.start();

        // Clearing and then requesting focus makes the view take focus afresh, so it gets key
        // events and can host the soft keyboard.
        clearFocus();
        requestFocus();
    }

    //###########################################################
	public void quit() {
        // quit, onStart, onStop and onDestroy forward to the render thread without further work.
        mRenderThread.quit();
    }

    public void onStart() {
        mRenderThread.onStart();
    }

    public void onStop() {
        mRenderThread.onStop();
    }

    public void onDestroy() {
        mRenderThread.onDestroy();
    }

    //###########################################################
    /**
     * Tells the native side which sensors are available.
     */
    public synchronized void announceListeners() {
        // Returns early while inactive, so nothing is announced to the native side.
        if (!isActive()) {
            MurlLog.log("Murl", "MurlGLView::AnnounceListeners(): JNI bridge is not active");
            return;
        }

        MurlJniBridge.SetAccelerometerAvailable(mNativePlatformHandle, mAccelerometer != null);
        MurlJniBridge.SetGyroscopeAvailable(mNativePlatformHandle, mGyroscope != null);
        MurlJniBridge.SetHeadingAvailable(mNativePlatformHandle, mHeading != null);
        MurlJniBridge.SetLocationAvailable(mNativePlatformHandle, mLocationDevice.isAvailable());
    }


    /**
     * Check if sensors need to be registered/unregistered.
     */
    public synchronized void checkListeners(boolean paused, boolean resumed) {
        // Works in two phases: first it computes what is wanted, then it registers or unregisters
        // only where wanted and registered differ, so repeated calls with no change do nothing.
        // onPause passes paused and onResume passes resumed; a call with both false applies
        // changes from setOrientationActive and setDisplaySurfaceOrientation.
        String logString = "";

        // Check what sensor we need according to what our controller wants -
        // if this doesn't work the controller doesn't have access to the
        // sensor and therefore doesn't have it available...

        if (paused || !isActive()) {
            // Pausing or inactivity makes every wanted flag false, so the code below unregisters
            // everything that is registered.
            mAccelerometerWanted = false;
            mGyroscopeWanted = false;
            mHeadingWanted = false;
            mLocationWanted = false;
        } else {
            // A sensor is wanted only when the device has it and the engine requests it;
            // short-circuiting skips the native query when the sensor is null.
            mAccelerometerWanted = (mAccelerometer != null) &&
                    MurlJniBridge.IsAccelerometerRequested(mNativePlatformHandle);
            mGyroscopeWanted = (mGyroscope != null) &&
                    MurlJniBridge.IsGyroscopeRequested(mNativePlatformHandle);
            mHeadingWanted = (mHeading != null) &&
                    MurlJniBridge.IsHeadingRequested(mNativePlatformHandle);
            mLocationWanted = mLocationDevice.isAvailable() &&
                    MurlJniBridge.IsLocationRequested(mNativePlatformHandle);

            mLocationDistanceFilter = MurlJniBridge.GetRequestedLocationDistanceFilter(mNativePlatformHandle);
            mLocationAccuracy = MurlJniBridge.GetRequestedLocationAccuracy(mNativePlatformHandle);
        }

        // Heading makes the accelerometer mandatory!
        if (mHeadingWanted) {
            // handleHeading uses the raw values stored by handleAccelerometer, so the
            // accelerometer must run whenever heading does, even if the engine did not request it.
            mAccelerometerWanted = true;
        }


        // Modify accelerometer sensor registration
        if (mAccelerometerRegistered != mAccelerometerWanted) {
            // Registering uses SENSOR_DELAY_NORMAL, and events then arrive in onSensorChanged.
            // Unregistering removes only this one sensor from this listener.
            if (mAccelerometerWanted) {
                logString = "MurlGLView::CheckListeners(): registering accelerometer";
                MurlLog.log("Murl", logString);
                mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                logString = "MurlGLView::CheckListeners(): unregistering accelerometer";
                MurlLog.log("Murl", logString);
                mSensorManager.unregisterListener(this, mAccelerometer);
            }
            mAccelerometerRegistered = mAccelerometerWanted;
        }

        // Modify gyroscope sensor registration
        if (mGyroscopeRegistered != mGyroscopeWanted) {
            if (mGyroscopeWanted) {
                logString = "MurlGLView::CheckListeners(): registering gyroscope";
                MurlLog.log("Murl", logString);
                mSensorManager.registerListener(this, mGyroscope, SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                logString = "MurlGLView::CheckListeners(): unregistering gyroscope";
                MurlLog.log("Murl", logString);
                mSensorManager.unregisterListener(this, mGyroscope);
            }
            mGyroscopeRegistered = mGyroscopeWanted;
        }

        // Modify heading sensor registration
        if (mHeadingRegistered != mHeadingWanted) {
            if (mHeadingWanted) {
                logString = "MurlGLView::CheckListeners(): registering heading";
                MurlLog.log("Murl", logString);
                mSensorManager.registerListener(this, mHeading, SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                logString = "MurlGLView::CheckListeners(): unregistering heading";
                MurlLog.log("Murl", logString);
                mSensorManager.unregisterListener(this, mHeading);
            }
            mHeadingRegistered = mHeadingWanted;
        }

        // Modify location sensor registration
        if (mLocationRegistered != mLocationWanted) {
            if (mLocationWanted) {
                logString = "MurlGLView::CheckListeners(): registering location";
                MurlLog.log("Murl", logString);
                // Location does not use the SensorManager; the location device starts with the
                // distance filter and accuracy read above.
                mLocationDevice.startUpdates(mLocationDistanceFilter, mLocationAccuracy);
            } else {
                logString = "MurlGLView::CheckListeners(): unregistering location";
                MurlLog.log("Murl", logString);
                mLocationDevice.stopUpdates();
            }
            mLocationRegistered = mLocationWanted;
        }

        // Pause and resume toggle the orientation listener without touching its registered flag,
        // so resume restores the state from before the pause. Only a call with both flags false
        // changes the flag.
        if (paused) {
            if (mOrientationRegistered) {
                logString = "MurlGLView::CheckListeners():: disable orientation";
                MurlLog.log("Murl", logString);
                mOrientationListener.disable();
            }

        } else if (resumed) {
            if (mOrientationRegistered) {
                // When no orientation can be detected, enabling is skipped.
                if (mOrientationListener.canDetectOrientation()) {
                    logString = "MurlGLView::CheckListeners():: enable orientation";
                    MurlLog.log("Murl", logString);
                    mOrientationListener.enable();
                }
            }

        } else {
            if (mOrientationRegistered != mOrientationWanted) {
                if (mOrientationWanted) {
                    // Enable orientation listener.
                    if (mOrientationListener.canDetectOrientation()) {
                        logString = "MurlGLView::CheckListeners():: enable orientation";
                        MurlLog.log("Murl", logString);
                        mOrientationListener.enable();
                    }
                } else {
                    // Disable orientation listener.
                    logString = "MurlGLView::CheckListeners():: disable orientation";
                    MurlLog.log("Murl", logString);
                    mOrientationListener.disable();
                }
                // Set even when enabling was skipped, so the listener is not tried again until the
                // wanted value changes.
                mOrientationRegistered = mOrientationWanted;
            }
        }

        // Applies an orientation only when it differs from the last one applied. A value of 1, or
        // any value other than 2, 4 or 8, maps to portrait; 2 maps to landscape, 4 to reverse
        // portrait and 8 to reverse landscape. Example: 4 gives
        // SCREEN_ORIENTATION_REVERSE_PORTRAIT.
        if (mLastDisplaySurfaceOrientation != mDisplaySurfaceOrientation) {
            logString = "MurlGLView::CheckListeners():: display surface orientation: " + mDisplaySurfaceOrientation;
            MurlLog.log("Murl", logString);

            // Map the engine's orientation flags to an activity screen orientation.
            int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            if (mDisplaySurfaceOrientation != 1) {
                if (mDisplaySurfaceOrientation == 2) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else if (mDisplaySurfaceOrientation == 4) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                } else if (mDisplaySurfaceOrientation == 8) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
            }

            logString = "MurlGLView::CheckListeners():: setRequestedOrientation " + requestedOrientation;
            MurlLog.log("Murl", logString);
            mPlatform.setRequestedOrientation(requestedOrientation);

            // Recorded after the request, so later calls do not request the same orientation
            // again.
            mLastDisplaySurfaceOrientation = mDisplaySurfaceOrientation;
        }

    }


    /**
     * Renderer pause event method.
     * Pauses the renderer thread and unregisters the listeners.
     */
    public void onPause() {
        // The render thread is paused before the listeners are dropped. onResume reverses the
        // order, so the listeners are in place before rendering resumes.
        mRenderThread.onPause();
        checkListeners(true, false);
    }

    /**
     * Renderer resume event method.
     * Re-registers the listeners and resumes the renderer thread.
     */
    public void onResume() {
        checkListeners(false, true);
        mRenderThread.onResume();
    }

    //###########################################################
	/* independent methods: */
    @Override
    public void onWindowFocusChanged(boolean _focus) {
        MurlLog.log("Murl", "MurlGLView::onWindowFocusChanged() " + _focus);

        super.onWindowFocusChanged(_focus);

        // Tell renderer thread about focus change...
        mRenderThread.onWindowFocusChanged(_focus);

        // Reloaded on every focus change, so a change to the system setting is picked up the next
        // time focus changes.
        loadAutoRotateSetting();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }


    //###########################################################
    /**
     * Gyroscope handler.
     */
    private void handleGyroscope(SensorEvent event) {
        // values holds the angular speed around the device's x, y and z axes.
        float gyroRawX = event.values[0];
        float gyroRawY = event.values[1];
        float gyroRawZ = event.values[2];

        // On landscape-natural devices, x and y are rotated into portrait axes: the new x is the
        // old y and the new y is the negated old x, with z unchanged. Example: (1, 2, 3) becomes
        // (2, -1, 3).
        if (mConfiguration.mIsLandscapeNatural) {
            float swapValue = gyroRawX;
            gyroRawX = gyroRawY;
            gyroRawY = -swapValue;
        }

        MurlJniBridge.GyroscopeChanged(mNativePlatformHandle, gyroRawX, gyroRawY, gyroRawZ);
    }

    /**
     * Accelerometer handler.
     */
    private void handleAccelerometer(SensorEvent event) {
        // Raw values are stored before any change, for use by handleHeading.
        mAccelRawX = event.values[0];
        mAccelRawY = event.values[1];
        mAccelRawZ = event.values[2];

        // The values are negated for translation into the GL coordinate system.
        float accelX = -event.values[0];
        float accelY = -event.values[1];
        float accelZ = -event.values[2];

        // Sensor orientation is relative to the device's natural orientation.
        // Check if we have to transform into orientation that matches portrait mode.
        float screenX;
        float screenY;
        // Applies the same rotation as the gyroscope, after negation. Example: raw (1, 2, 3) is
        // negated to (-1, -2, -3) and becomes screen (-2, 1), with z -3.
        if (mConfiguration.mIsLandscapeNatural) {
            screenX = accelY;
            screenY = -accelX;
        } else {
            screenX = accelX;
            screenY = accelY;
        }

        // Send acceleration, then use this event for shake detection.
        MurlJniBridge.AccelerometerChanged(mNativePlatformHandle, screenX, screenY, accelZ);

        // Shake detection uses wall-clock time, not the event timestamp.
        long curTime = System.currentTimeMillis();
        // only allow one update every 100ms. (Shake detection.)
        if ((curTime - mLastAccelerometerTime) > 100) {
            // The test above makes diffTime greater than 100, so the division below never divides
            // by zero.
            long diffTime = (curTime - mLastAccelerometerTime);
            mLastAccelerometerTime = curTime;

            // Compares the sum of the three axes with the last sample's sum, so opposite changes
            // on two axes can cancel out.
            float abs_diff = Math.abs((accelX + accelY + accelZ) - (mLastFilteredX + mLastFilteredY + mLastFilteredZ));
            // Scales the change per millisecond by 10000. Example: a sum change of 9 over 110 ms
            // gives 9/110*10000, about 818, which is above 800, so shaking starts. A change of 5
            // gives about 455 and calls stopShaking.
            float speed = abs_diff / diffTime * 10000;

            if (speed > 800) {
                startShaking();
            } else {
                stopShaking();
            }

            // Updated only for samples that pass the 100 ms gate, so each comparison spans more
            // than 100 ms.
            mLastFilteredX = accelX;
            mLastFilteredY = accelY;
            mLastFilteredZ = accelZ;
        }
    }

    /**
     * Heading handler.
     */
    private void handleHeading(SensorEvent event) {
        // getRotationMatrix needs gravity and the magnetic field in the same device axes, so both
        // are rotated the same way below.
        float[] gravity = new float[3];
        float[] geomagnetic = new float[3];

        // Sensor orientation may be rotated.
        // Check if we have to transform into orientation that matches portrait mode.
        if (mConfiguration.mIsLandscapeNatural) {
            // Applies the same x/y rotation as the other sensors on landscape-natural devices, to
            // both the stored raw acceleration and this event's field.
            gravity[0] = mAccelRawY;
            gravity[1] = -mAccelRawX;
            gravity[2] = mAccelRawZ;

            geomagnetic[0] = event.values[1];
            geomagnetic[1] = -event.values[0];
            geomagnetic[2] = event.values[2];
        } else {
            gravity[0] = mAccelRawX;
            gravity[1] = mAccelRawY;
            gravity[2] = mAccelRawZ;

            geomagnetic[0] = event.values[0];
            geomagnetic[1] = event.values[1];
            geomagnetic[2] = event.values[2];

        }

        float[] rotationMatrix = new float[9];
        float[] inclinationMatrix = new float[9];

        // getRotationMatrix returns false when it cannot compute a matrix, such as in free fall;
        // the event is then dropped and nothing is sent.
        if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic)) {
            float[] result = new float[3];
            // result[0] is the azimuth in radians, in the range -π..π.
            SensorManager.getOrientation(rotationMatrix, result);

            // Value is normally given in radian.
            // Convert into degrees here.

            // Heading to magnetic north.
            float headingMagnetic = (result[0] * 180 / (float) Math.PI);
            // Moves negative angles into 0..360. Example: about -1.5708 rad converts to -90, which
            // becomes 270.
            if (headingMagnetic < 0) {
                headingMagnetic = headingMagnetic + 360;
            }

            // Heading to true north.
            float headingTrue = headingMagnetic + mLocationDevice.getDeclination();
            // Wraps back into range after adding the declination. Example: magnetic 5 with
            // declination -10 gives -5, which becomes 355. A result of exactly 360 is not wrapped.
            if (headingTrue > 360) {
                headingTrue = headingTrue - 360;
            } else if (headingTrue < 0) {
                headingTrue = headingTrue + 360;
            }


            // Sends the rotated field values together with both headings in degrees.
            MurlJniBridge.HeadingChanged(mNativePlatformHandle,
                    geomagnetic[0], geomagnetic[1], geomagnetic[2],
                    headingMagnetic, headingTrue);
        }
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        // Routes each event by comparing its sensor with the default sensors from init; any other
        // sensor is ignored.
        if (isActive()) {
            if (event.sensor == mGyroscope) {
                handleGyroscope(event);
            } else if (event.sensor == mAccelerometer) {
                handleAccelerometer(event);
            } else if (event.sensor == mHeading) {
                handleHeading(event);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


    /**
     * Only the first call of a shake records the start time and notifies the engine; later calls
     * do nothing while mShakeStartTime is set.
     */
    public synchronized void startShaking() {
        if (mShakeStartTime == 0) {
            mShakeStartTime = System.currentTimeMillis();
            MurlJniBridge.StartedShaking(mNativePlatformHandle);
            MurlLog.log("Murl", "Shake start detected");
        }
    }

    public synchronized void stopShaking() {
        // A shake is reported as stopped only after it has lasted at least 500 ms. Example: for a
        // shake started at 1000, a call at 1300 does nothing and a call at 1500 ends it.
        if ((mShakeStartTime != 0) && ((System.currentTimeMillis() - mShakeStartTime) >= 500)) {
            mShakeStartTime = 0;
            MurlJniBridge.StoppedShaking(mNativePlatformHandle);
            MurlLog.log("Murl", "Shake stop detected");
        }
    }


    //###########################################################
    /**
     * This handles the back button from the App's view, which is
     * sent to the engine as a raw button press and release.
     */
    public void onBackPressed() {
        // While active, sends raw button 1 as a press immediately followed by a release.
        if (isActive()) {
            MurlLog.log("Murl", "MurlGLView::onBackPressed()");

            MurlJniBridge.RawButtonDown(mNativePlatformHandle, 1);
            MurlJniBridge.RawButtonUp(mNativePlatformHandle, 1);

        }
    }


    //###########################################################
    //###########################################################
    /*
     * Keyboard support.
     *
     * Key events arrive either from the view itself or through the
     * InputConnection proxy used by the soft keyboard.
     *
     * The back key is intercepted by the <code>onKeyPreIme</code> override,
     * which is called before the IME gets the event.
     */
    /*
     * Sets keyboard input mode. Please see <code>EditorInfo</code> in the Android API documentation.
     */
    public void setKeyboardInputType(int _type) {
        // Returns without restarting input when the type is unchanged.
        if (_type == mKeyboardInputType) {
            return;
        }
        mKeyboardInputType = _type;

        // restarting input will call onCreateInputConnection()
        InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            // restartInput makes the input method call onCreateInputConnection again, which
            // applies the new type.
            inputManager.restartInput(this);
        }
    }


    /*
     * Sets keyboard action type. Please see <code>EditorInfo</code> in the Android API documentation.
     */
    public void setKeyboardImeAction(int _type) {
        // Keeps only the action bits of the argument. Unlike setKeyboardInputType, this restarts
        // input even when the action is unchanged.
        mKeyboardImeAction = _type & EditorInfo.IME_MASK_ACTION;

        // restarting input will call onCreateInputConnection()
        InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.restartInput(this);
        }
    }


    /*
     * Overridden creation method for the InputConnection proxy.
     *
     * This method is called when a soft keyboard is requested. The returned InputConnection
     * is set to handle calls from the soft keyboard.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo _rEditorInfo) {
        MurlLog.log("Murl", "MurlGLView::onCreateInputConnection()");

        // One connection is created and reused for every later call.
        if (inputConnection == null) inputConnection = new MurlInputConnection(this, false);

        // sync the input connection's edit text with the native side
        mRenderThread.syncInputText();

        // Modify input editor info.
        _rEditorInfo.imeOptions &= ~EditorInfo.IME_MASK_ACTION;
        // The incoming action bits are cleared first, so the stored action replaces any action the
        // editor info already held while other option flags stay.
        _rEditorInfo.imeOptions |= mKeyboardImeAction;
        // No extract UI keeps the input method from showing its own full-screen text field.
        _rEditorInfo.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        _rEditorInfo.inputType = mKeyboardInputType;

        return inputConnection;
    }

    /*
     * Overridden method for the InputConnection proxy.
     */
    @Override
    public boolean onCheckIsTextEditor() {
        MurlLog.log("Murl", "MurlGLView::onCheckIsTextEditor()");

        // Returning true tells the system this view accepts text input, which the soft keyboard
        // needs.
        return true;
    }



    /*
     * Overridden method for key events before the IME handles them.
     * Catches the back key.
     */
    @Override
    public boolean onKeyPreIme(int _key, KeyEvent event) {
        MurlLog.log("Murl", "MurlGLView::onKeyPreIme(), key=" + _key);

        // Back is acted on at key up only, so one press sends one press-release pair to the
        // engine.
        if (_key == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onBackPressed();
            }

            // The event is consumed only while the keyboard is shown; otherwise returning false
            // lets normal back handling run as well.
            if (inputConnection != null && inputConnection.isKeyboardShown() == true) {
                return true;
            }
        }
        return false;
    }

    /*
     * Overridden method for keyDown events.
     */
    @Override
    public boolean onKeyDown(int _key, KeyEvent _rKeyEvent) {
        MurlLog.log("Murl", "MurlGLView::onKeyDown(), key=" + _key + " event=" + _rKeyEvent.toString());
        // Key downs are only logged and always left unhandled.
        return false;
    }

    /*
     * Overridden method for keyUp events. Passes enter and
     * backspace keys to the engine.
     */
    @Override
    public boolean onKeyUp(int _key, KeyEvent _rKeyEvent) {
        MurlLog.log("Murl", "MurlGLView::onKeyUp(), key=" + _key + " event=" + _rKeyEvent.toString());

        if (isActive()) {
            switch (_key) {
                // Enter and delete are sent to the engine as key codes, and other keys are
                // ignored. Every path returns false, so the event is still reported as unhandled.
                case KeyEvent.KEYCODE_ENTER:
                    MurlJniBridge.KeyboardInputCode(mNativePlatformHandle, _key);
                    return false;

                case KeyEvent.KEYCODE_DEL:
                    MurlJniBridge.KeyboardInputCode(mNativePlatformHandle, _key);
                    return false;

                default:
                    return false;
            }
        }

        return false;
    }

    /**
     * Shows soft keyboard.
     *
     */
    public void showKeyboard() {
        MurlLog.log("Murl", "MurlGLView::ShowKeyboard() ...");

        // Keyboard show and hide requests are handed to the render thread.
        mRenderThread.showKeyboard();

        MurlLog.log("Murl", "MurlGLView::ShowKeyboard() done");
    }

    /**
     * Hides soft keyboard.
     *
     */
    public void hideKeyboard() {
        MurlLog.log("Murl", "MurlGLView::HideKeyboard() ...");

        mRenderThread.hideKeyboard();

        MurlLog.log("Murl", "MurlGLView::HideKeyboard() done");
    }

    public synchronized void setOrientationActive(boolean active) {
        MurlLog.log("Murl", "MurlGLView::SetOrientationActive(): " + active);

        // Only records the wish; checkListeners enables or disables the listener on its next call
        // with neither paused nor resumed set.
        mOrientationWanted = active;
    }

    public synchronized void setDisplaySurfaceOrientation(int orientation) {
        MurlLog.log("Murl", "MurlGLView::SetDisplaySurfaceOrientation(): " + orientation);

        // Stored only; checkListeners turns it into a requested screen orientation.
        mDisplaySurfaceOrientation = orientation;
    }

    public synchronized void setDisplaySurfaceSize(int width, int height) {
        MurlLog.log("Murl", "MurlGLView::SetDisplaySurfaceSize(): " + width + "x" + height);

        // Fixes the surface buffer size; the system scales the buffer to the view, and
        // surfaceChanged reports the new size.
        surfaceHolder.setFixedSize(width, height);
    }

    private void loadAutoRotateSetting() {
        try {
            // ACCELEROMETER_ROTATION is 1 when the screen may auto-rotate and 0 when rotation is
            // locked.
            mAutoRotate = Settings.System.getInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);

            MurlLog.log("Murl", "Auto-rotate Screen from Device Settings: " + mAutoRotate);
        } catch (Settings.SettingNotFoundException e) {
            // A missing setting counts as auto-rotate on.
            mAutoRotate = 1;

            MurlLog.log("Murl", "Auto-rotate Screen from Device Settings unavailable");
        }
    }

    //###########################################################
    /**
     * Memory warning administration.
      */
    public synchronized void checkMemoryWarning() {
        // Reads the current memory state and tells the engine only when the low-memory flag
        // changes, so repeated calls with the same state send nothing. Because mLowMemory starts
        // false, nothing is sent until memory first becomes low.
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            
        activityManager.getMemoryInfo(memoryInfo);

        if (memoryInfo.lowMemory != mLowMemory) {
            mLowMemory = memoryInfo.lowMemory;
    	
            MurlJniBridge.SetMemoryWarning(mNativePlatformHandle, mLowMemory);
        }
    }

}
