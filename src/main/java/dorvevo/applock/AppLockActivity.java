/*
 * Shows a four-digit PIN lock screen over a locked app, or over a Wi-Fi or Bluetooth switch, and
 * unlocks when the stored PIN or an optional fingerprint is given. onCreate reads preferences and
 * the wifiLock, btLock and fromAccess extras, wires the keypad, and may start fingerprint
 * listening and a fake crash cover. Each key tap updates enteredPin and the dots, then checkPin
 * compares once four digits are in. On success, an app lock removes the current package from the
 * static lockedApps of the service chosen by fromAccess; a radio lock turns the radio back on;
 * then the activity finishes. Wrong PINs shake the dots and count attempts; at the configured
 * count the front camera takes a photo, which SavePictureTask saves and logs.
 */
package dorvevo.applock;

import android.Manifest;
import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import milarex.calculator.vault.FingerprintAuthHelper;
import milarex.calculator.vault.FingerprintAuthHelper.FingerprintAuthCallback;
import milarex.calculator.vault.IntruderLogger;
import milarex.calculator.vault.R;
import milarex.calculator.vault.ResetActivity;

/**
 * The annotation covers the API 23 fingerprint and keystore calls; onCreate reaches them only when
 * the isFinger preference is true.
 */
@TargetApi(Build.VERSION_CODES.M)
public class AppLockActivity extends Activity {
	
	/**
	 * The four dots show how many digits have been typed; updateDots checks the first n of them
	 * for a PIN of length n.
	 */
	ToggleButton dot1,dot2,dot3,dot4;
	LinearLayout dotsLayout;
	SoundPool soundPool;
	/**
	 * enteredPin holds the typed digits as one string, password is the stored PIN (re-read in
	 * onResume), and selfieDir is the folder with a trailing slash where intruder photos are
	 * written.
	 */
	String enteredPin="",password,selfieDir;
	/**
	 * maxTryCount is the wrong-attempt number that triggers the photo; cameraRotation is the angle
	 * in degrees passed to rotateBitmap before saving.
	 */
	int clickSoundId,maxTryCount,cameraRotation;
	/**
	 * Pixel distance a rightward swipe must cover to hide the fake cover; it is set to 45% of the
	 * fake button's width once the button is laid out.
	 */
	private int buttonSwipeThreshold;
	float soundVolume;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	/**
	 * Mirrors enteredPin one digit per entry; it is trimmed on delete and cleared on a wrong PIN,
	 * but checkPin compares only enteredPin.
	 */
	ArrayList<String>enteredDigits=new ArrayList<>();
	/**
	 * wifiLock and btLock mean the screen guards a radio rather than an app; fromAccess selects
	 * which service's static currentPackage and lockedApps are used; muted is the isMute
	 * preference.
	 */
	boolean soundLoaded,soundEnabled,wifiLock,btLock,vibrateEnabled,muted,fromAccess;
	/**
	 * Set by a wrong PIN and cleared by ShakeAnimationListener when the shake ends; while it is
	 * true, keypad taps are ignored.
	 */
	private boolean inputLocked;
	RelativeLayout mainLayout;
	CameraPreview cameraPreview;
	private int screenWidth,screenHeight;
	Vibrator vibrator;
	int soundStreamId;
	/**
	 * Counts wrong four-digit entries for this activity instance; only the attempt equal to
	 * maxTryCount opens the camera.
	 */
	private int tryAttempts;
	private KeyguardManager keyguardManager;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator; 
    private Cipher cipher;
    private FingerprintManager fingerprintManager;
    private FingerprintManager.CryptoObject cryptoObject;
    FingerprintAuthHelper fingerprintHelper;
	/**
	 * Listeners are created once and shared by every keypad button and every camera call.
	 */
	View.OnClickListener keypadListener=new KeypadClickListener();
	View.OnClickListener forgetListener=new ForgetClickListener();
	Camera.AutoFocusCallback autoFocusListener=new AutoFocusListener();
	Camera.ShutterCallback shutterListener=new ShutterListener();
	Camera.PictureCallback pictureListener=new PictureListener();
	Animation shakeAnimation;
	Camera camera;
	AdView adView;

	/**
	 * Builds a new bitmap rotated by angle degrees with filtering; the source is left as it is. A
	 * 90-degree turn of a 640x480 source gives a 480x640 result.
	 */
	public static Bitmap rotateBitmap(Bitmap source, float angle)
	{
	      Matrix matrix = new Matrix();
	      matrix.postRotate(angle);
	      return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}
    
    /**
     * Plays a circular reveal that shrinks from radius max(width, height) to 0 around the bottom
     * centre, so the lock screen collapses downward; when it ends or is cancelled, the listener
     * hides the layout, unlocks and finishes. For a 1080x1920 view the centre is (540, 1920) and
     * the starting radius is 1920.
     */
    private void revealView(View v) {
	    int cx = v.getWidth() / 2;
	    int cy = v.getHeight();
	    float finalRadius = Math.max(v.getWidth(), v.getHeight());

	    Animator a = ViewAnimationUtils.createCircularReveal(v, cx, cy, finalRadius, 0);
	    a.setInterpolator(new OvershootInterpolator());
	    a.setDuration(500);
	    v.setVisibility(View.VISIBLE);
	    a.start();
	    a.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				// Radio locks have no package to release, so only app locks remove the current
				// package from the lockedApps of the service chosen by fromAccess.
				mainLayout.setVisibility(View.GONE);
				if(!wifiLock&&!btLock){
					if(fromAccess){
						WindowChangeDetectingService.lockedApps.remove(WindowChangeDetectingService.currentPackage);
					}else{
						if(MyAppLockService.lockedApps!=null&&MyAppLockService.currentPackage!=null)
							MyAppLockService.lockedApps.remove(MyAppLockService.currentPackage);
					}
				}
				finish();
				// Zero transition animations, because the reveal has already hidden the screen.
				overridePendingTransition(0, 0);
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
				// The cancel path updates MyAppLockService's set only, with the same null and
				// radio checks.
				mainLayout.setVisibility(View.GONE);
				if(MyAppLockService.lockedApps!=null&&MyAppLockService.currentPackage!=null&&!wifiLock&&!btLock)
					MyAppLockService.lockedApps.remove(MyAppLockService.currentPackage);
				finish();
				overridePendingTransition(0, 0);
			}
		});
	}
    
    // Swiping right across the fake crash button hides the fake cover.
    class SwipeTouchListener implements View.OnTouchListener{

		/**
		 * The inflated fake-crash layout that a long enough swipe hides.
		 */
		private final View coverView;
		
		SwipeTouchListener(View coverView) {
			this.coverView=coverView;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// DOWN records the start x and, if the threshold has not been measured yet (under 50),
			// falls back to 200 px. On UP, a swipe of at least the threshold hides the cover. A
			// swipe of at least 50 px is consumed without hiding, so the button's click does not
			// fire. Shorter or leftward moves return false and count as a click. With a 400 px
			// button the threshold is 180: a 100 px swipe is swallowed and a 200 px swipe hides
			// the cover.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				swipeDownX=(int)event.getX();
				if(buttonSwipeThreshold<50)buttonSwipeThreshold=200;
				break;
			case MotionEvent.ACTION_UP:
				swipeUpX=(int)event.getX();
				if(swipeUpX-swipeDownX>=buttonSwipeThreshold){
					coverView.setVisibility(View.GONE);
					return true;
				}else if(swipeUpX-swipeDownX>=50){
					return true;
				}
				break;

			default:
				break;
			}
				
			return false;
		}
    	
    }
    
    /**
     * Chooses the header icon off the UI thread: fixed drawables for radio locks, or the locked
     * package's icon, looked up through the service chosen by fromAccess. The label is posted to
     * the UI thread separately. An unknown package leaves the icon null and the header unchanged.
     */
    private class LoadAppIconTask extends AsyncTask<Void, Void, Drawable>{

		@Override
		protected Drawable doInBackground(Void... params) {
			Drawable icon=null;
			if(wifiLock){
				icon=getResources().getDrawable(R.drawable.wifi);
			}else if(btLock){
				icon=getResources().getDrawable(R.drawable.bluetooth);
			}else{
				try {
					ApplicationInfo info=getPackageManager().getApplicationInfo(fromAccess?WindowChangeDetectingService.currentPackage:MyAppLockService.currentPackage, 0);
					runOnUiThread(new ShowAppLabelRunnable(info));
					icon=info.loadIcon(getPackageManager());
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
			return icon;
		}
		
		@Override
		protected void onPostExecute(Drawable result) {
			if(result!=null)((ImageView)findViewById(R.id.iv_appicon)).setBackgroundDrawable(result);
			// Radio titles are set here because ShowAppLabelRunnable is only posted in the app
			// branch.
			if(wifiLock){
				((TextView)findViewById(R.id.lock_textView1)).setText("Wifi");
			}else if(btLock){
				((TextView)findViewById(R.id.lock_textView1)).setText("Bluetooth");
			}
			super.onPostExecute(result);
		}
		
		/**
		 * Sets the header text on the UI thread from the ApplicationInfo found in doInBackground.
		 */
		class ShowAppLabelRunnable implements Runnable{

			private final ApplicationInfo appInfo;
			
			ShowAppLabelRunnable(ApplicationInfo info) {
				this.appInfo=info;
			}
			
			@Override
			public void run() {
				String title=wifiLock?"Wifi":btLock?"Bluetooth":(String)appInfo.loadLabel(getPackageManager());
				((TextView)findViewById(R.id.lock_textView1)).setText(title);
			}
			
		}
		
	}
    
    /**
     * Called after every keypad tap, including delete. It gives a short vibration if enabled and
     * does nothing else until enteredPin has exactly four characters. With stored PIN 1234, the
     * fourth tap makes enteredPin "1234" and takes the success branch; "1235" takes the failure
     * branch.
     */
    private void checkPin(){
    	if(vibrateEnabled){
    		vibrator.vibrate(40);
    	}
    	if(enteredPin.length()==4){
    		if(enteredPin.equals(password)){
    			try {
    				if(wifiLock){
    					// The disabled flag is cleared and committed synchronously before the
    					// radio is switched on.
    					editor.putBoolean("wifiDisabled", false);
    					editor.commit();
    					((WifiManager)getSystemService(WIFI_SERVICE)).setWifiEnabled(true);
    				}else if(btLock){
    					editor.putBoolean("btDisabled", false);
    					editor.commit();
    					BluetoothAdapter.getDefaultAdapter().enable();
    				}
    				
    			} catch (Exception e) {
    				// A failure to switch the radio on only shows a toast; the unlock still goes
    				// ahead below.
    				Toast.makeText(getApplicationContext(), "not able to start "+(wifiLock?"WiFi":"Bluetooth"), Toast.LENGTH_SHORT).show();
    			}
    			if(wifiLock||btLock){
    				finish();
        			overridePendingTransition(0, R.anim.lock_fade_out);
    			}else{
    				if(fromAccess){
    					WindowChangeDetectingService.lockedApps.remove(WindowChangeDetectingService.currentPackage);
    					finish();
    	    			overridePendingTransition(0, R.anim.lock_fade_out);
    				}else{
    					// If the service's static state is null, nothing is removed and the
    					// activity stays open.
    					if(MyAppLockService.lockedApps!=null&&MyAppLockService.currentPackage!=null){
    						MyAppLockService.lockedApps.remove(MyAppLockService.currentPackage);
    						finish();
        	    			overridePendingTransition(0, R.anim.lock_fade_out);
    					}
    				}
    			}
    		}else{
    			// The PIN is emptied and input locked before the shake. The keypad has already
    			// drawn four filled dots, and they stay filled until ShakeAnimationListener
    			// redraws them from the empty PIN and unlocks input.
    			enteredPin="";
        		inputLocked=true;
        		enteredDigits.clear();
        		dotsLayout.startAnimation(shakeAnimation);
        		vibrator.vibrate(300);
        		// Every wrong attempt goes through here, but only the one that reaches maxTryCount
        		// takes a photo.
        		captureIntruderPhoto();
    		}
    	}
    }
    
    /**
     * The fingerprint unlock path: it re-enables a locked radio the same way checkPin does, then
     * runs the reveal animation.
     */
    private void unlockWithReveal(){
    	try {
			if(wifiLock){
				editor.putBoolean("wifiDisabled", false);
				editor.commit();
				((WifiManager)getSystemService(WIFI_SERVICE)).setWifiEnabled(true);
			}else if(btLock){
				editor.putBoolean("btDisabled", false);
				editor.commit();
				BluetoothAdapter.getDefaultAdapter().enable();
			}
			
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "not able to start "+(wifiLock?"WiFi":"Bluetooth"), Toast.LENGTH_SHORT).show();
		}
    	// Posting waits until mainLayout has been laid out, so the reveal gets real width and
    	// height. If creating or starting the reveal throws, the same unlock and finish are done
    	// directly with a fade.
    	mainLayout.post(new Runnable() {
			
			@Override
			public void run() {
				try{
					revealView(mainLayout);
				}catch(Exception e){
					if(!wifiLock&&!btLock){
						if(fromAccess){
							WindowChangeDetectingService.lockedApps.remove(WindowChangeDetectingService.currentPackage);
						}else{
							if(MyAppLockService.lockedApps!=null&&MyAppLockService.currentPackage!=null)
								MyAppLockService.lockedApps.remove(MyAppLockService.currentPackage);
						}
					}
					finish();
					overridePendingTransition(0, R.anim.lock_fade_out);
				}
			}
		});
    }
    
    /**
     * Maps each key id to a digit appended to both enteredPin and enteredDigits; rDelete removes
     * the last one. The click sound, dot refresh and PIN check then run for every tap, delete
     * included. Nothing happens while inputLocked is set.
     */
    class KeypadClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(!inputLocked){
				switch (v.getId()) {
				case R.id.r1:
					enteredDigits.add("1");
		    		enteredPin=enteredPin+"1";
					break;
				case R.id.r2:
					enteredDigits.add("2");
		    		enteredPin=enteredPin+"2";
					break;
				case R.id.r3:
					enteredDigits.add("3");
		    		enteredPin=enteredPin+"3";
					break;
				case R.id.r4:
					enteredDigits.add("4");
		    		enteredPin=enteredPin+"4";
					break;
				case R.id.r5:
					enteredDigits.add("5");
		    		enteredPin=enteredPin+"5";
					break;
				case R.id.r6:
					enteredDigits.add("6");
		    		enteredPin=enteredPin+"6";
					break;
				case R.id.r7:
					enteredDigits.add("7");
		    		enteredPin=enteredPin+"7";
					break;
				case R.id.r8:
					enteredDigits.add("8");
		    		enteredPin=enteredPin+"8";
					break;
				case R.id.r9:
					enteredDigits.add("9");
		    		enteredPin=enteredPin+"9";
					break;
				case R.id.r0:
		    		enteredPin=enteredPin+"0";
					enteredDigits.add("0");
					break;
				case R.id.rDelete:
			        	// The regex ".$" removes the final character: "123" becomes "12", and an
			        	// empty string has no match and stays empty.
			        	enteredPin = enteredPin.replaceFirst(".$", "");
			        	if(!enteredDigits.isEmpty())
			        		enteredDigits.remove(enteredDigits.size()-1);
					break;

				default:
					break;
				}
				// Sound plays only after the pool reports a load and the sound pref is on; any
				// play error is ignored. The stream id is kept so onDestroy can stop it.
				if(soundLoaded&&soundEnabled)
					try{soundStreamId=soundPool.play(clickSoundId, soundVolume, soundVolume, 1, 0, 1);}catch(Exception e){}
				updateDots();
				checkPin();
			}
		}
    	
    }
    
    /**
     * Plays the click and opens ResetActivity with isFromReset set; this screen stays underneath
     * and re-reads the password in onResume.
     */
    class ForgetClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(soundLoaded&&soundEnabled)
				try{soundPool.play(clickSoundId, soundVolume, soundVolume, 1, 0, 1);}catch(Exception e){}
			Intent i=new Intent(getApplicationContext(),ResetActivity.class);
			i.putExtra("isFromReset", true);
			startActivity(i);
		}
    	
    }
    
    /**
     * Marks the click sound ready on any load-complete callback; the status argument is not
     * checked.
     */
    class SoundLoadListener implements SoundPool.OnLoadCompleteListener{

		@Override
		public void onLoadComplete(SoundPool arg0, int arg1, int arg2) {
			soundLoaded=true;
		}
    	
    }
    
    /**
     * Lengths 0 to 4 fill that many dots from the left; any other length leaves the dots as they
     * were.
     */
    void updateDots(){
    	switch (enteredPin.length()) {
		case 0:
			dot1.setChecked(false);
			dot2.setChecked(false);
			dot3.setChecked(false);
			dot4.setChecked(false);
			break;
		case 1:
			dot1.setChecked(true);
			dot2.setChecked(false);
			dot3.setChecked(false);
			dot4.setChecked(false);
			break;
		case 2:
			dot1.setChecked(true);
			dot2.setChecked(true);
			dot3.setChecked(false);
			dot4.setChecked(false);
			break;
		case 3:
			dot1.setChecked(true);
			dot2.setChecked(true);
			dot3.setChecked(true);
			dot4.setChecked(false);
			break;
		case 4:
			dot1.setChecked(true);
			dot2.setChecked(true);
			dot3.setChecked(true);
			dot4.setChecked(true);
			break;

		default:
			break;
		}
    }
    
    /**
     * On API 21 and up, the pool is built with game usage and sonification audio attributes and up
     * to 6 streams.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void createSoundPool(){
    	soundPool=new SoundPool.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).setMaxStreams(6).build();
    }
    
    protected void createLegacySoundPool(){
    	// Older devices get a 10-stream pool on the music stream.
    	soundPool=new SoundPool(10, AudioManager.STREAM_MUSIC,0);
    }
    
    /**
     * Runs when the wrong-PIN shake finishes: it redraws the dots from the now-empty PIN and
     * re-enables the keypad.
     */
    class ShakeAnimationListener implements Animation.AnimationListener{

		@Override
		public void onAnimationEnd(Animation arg0) {
			updateDots();
			inputLocked=false;
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {}

		@Override
		public void onAnimationStart(Animation arg0) {}
    	
    }
    
    /**
     * Generates an AES key in Android Keystore under a fixed alias, for CBC with PKCS7 padding and
     * requiring user authentication, so the cipher built on it can only be used after the
     * fingerprint authenticates. It runs every time onCreate sets up fingerprint. A failure to get
     * the KeyStore is only printed, while key-generation failures are rethrown as
     * RuntimeException.
     */
    protected void createFingerprintKey(){
		try {
		    // Get an instance of KeyStore containing the Android keys
		    keyStore = KeyStore.getInstance("AndroidKeyStore");
		} catch (Exception e) {
		    e.printStackTrace();
		}
		try {
		    // Get an instance of KeyGenerator with AES
		    keyGenerator = KeyGenerator.getInstance(
		        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
	        try {
		        // Generate the key
		        	keyStore.load(null);
		        	keyGenerator.init(new KeyGenParameterSpec.Builder("example_key",
		                KeyProperties.PURPOSE_ENCRYPT |
		                    KeyProperties.PURPOSE_DECRYPT)
		                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
		                .setUserAuthenticationRequired(true)
		                .setEncryptionPaddings(
		                    KeyProperties.ENCRYPTION_PADDING_PKCS7)
		                .build());
		        	keyGenerator.generateKey();
	        } catch (NoSuchAlgorithmException |
	            InvalidAlgorithmParameterException
	            | CertificateException | IOException exc) {
	            throw new RuntimeException(exc);
	        }
		} catch (NoSuchAlgorithmException |
		    NoSuchProviderException e) {
		    throw new RuntimeException("Failed to get KeyGenerator instance", e);
		}
    }
    
    //Initializes the cipher with the stored key; returns false if that fails.
    public boolean initCipher() {
        // The transformation is built from the same algorithm, block mode and padding constants as
        // the key, giving AES/CBC/PKCS7Padding.
        try {
        	cipher = Cipher.getInstance(
            KeyProperties.KEY_ALGORITHM_AES + "/"
                + KeyProperties.BLOCK_MODE_CBC + "/"
                + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        	} catch (NoSuchAlgorithmException |
            NoSuchPaddingException e) {
        	throw new RuntimeException("Failed to get Cipher", e);
        }
	    // Loads the keystore and inits encrypt mode with the generated key. Any exception shows a
	    // toast and returns false, so onCreate leaves fingerprint unlock off and only the PIN
	    // works.
	    try {
	    	keyStore.load(null);
		    cipher.init(Cipher.ENCRYPT_MODE,
		        (SecretKey) keyStore.getKey("example_key",
		            null));
		} catch (Exception e) {
		    Toast.makeText(getApplicationContext(), "Failed to init Cipher", Toast.LENGTH_SHORT).show();
		    return false;
		}
		return true;
    }
    
    /**
     * Fingerprint success unlocks through the reveal path; a failure only vibrates for 200 ms and,
     * unlike a wrong PIN, neither counts an attempt nor takes a photo.
     */
    class FingerprintCallbackImpl implements FingerprintAuthCallback{

		@Override
		public void onAuthSuccess() {
			unlockWithReveal();
		}

		@Override
		public void onAuthFailure() {
			vibrator.vibrate(200);
		}
    	
    }
    
    /**
     * On a camera error, releases the shared camera and opens the same id again into the camera
     * field.
     */
    class CameraErrorListener implements Camera.ErrorCallback{

    	private final int cameraId;
    	
    	CameraErrorListener(int cameraId) {
    		this.cameraId=cameraId;
		}
    	
		@Override
		public void onError(int arg0, Camera arg1) {
			camera.release();
			camera=Camera.open(cameraId);
		}
    	
    }
    
	/**
	 * Runs on each wrong PIN. Only when the count equals maxTryCount exactly and isSelfie is on
	 * (default on) does it inflate the preview stub, open a camera, and arrange autofocus and
	 * capture. With maxTryCount 3, the third wrong PIN triggers it and the fourth does not, since
	 * 4 is not 3.
	 */
	public void captureIntruderPhoto(){
	    tryAttempts++;
	    if(tryAttempts==maxTryCount&&prefs.getBoolean("isSelfie", true)){
			try{
			    FrameLayout main = (FrameLayout) findViewById(R.id.flMain);
			    View inflatedView = ((ViewStub) findViewById(R.id.viewStub1)).inflate();
			    SurfaceView preview = (SurfaceView) inflatedView.findViewById(R.id.KutCameraFragment);
			    cameraPreview = new CameraPreview(this, preview);
	            main.addView(cameraPreview);
	            cameraPreview.setKeepScreenOn(true);
	            if(camera==null){
	            	// Uses camera index 1 when the device reports two or more cameras, otherwise
	            	// index 0.
	            	int id=Camera.getNumberOfCameras()<2?0:1;
	            	camera = Camera.open(id);
	            	Camera.CameraInfo info=new Camera.CameraInfo();
	            	Camera.getCameraInfo(id, info);
	            	// Configuration.orientation is a constant (1 portrait, 2 landscape), not
	            	// degrees. For a sensor orientation of 270 in portrait: (270 - 1 + 360) % 360
	            	// = 269, and the increment below gives 270.
	            	cameraRotation=(info.orientation - getResources().getConfiguration().orientation + 360) % 360;
	            	cameraRotation++;
	            	camera.startPreview();
	            	camera.setErrorCallback(new CameraErrorListener(id));
	            }
	            // Any setup exception is swallowed, so the camera may still be null. The delayed
	            // runnable still runs, and its try blocks absorb the failure.
	            if(camera!=null)cameraPreview.setCamera(camera);
			}catch(Exception e){}
			// The one second delay lets the preview start before focusing. When isMute is off and the
			// camera opened, the system stream is muted here and unmuted again in SavePictureTask.onPostExecute.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try{if(!muted&&camera!=null){((AudioManager)getSystemService(AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, true);}}catch(Exception e){}
					try{triggerAutoFocus();}catch(Exception e){}
				}
			}, 1000);
	    }
	}
	
	/**
	 * Starts autofocus; the callback takes the picture when focusing finishes.
	 */
	public void triggerAutoFocus() {
		camera.autoFocus(autoFocusListener);
	}
	
	/**
	 * Takes the picture whether or not focus succeeded. Any exception from takePicture is ignored,
	 * so no photo is saved.
	 */
	class AutoFocusListener implements Camera.AutoFocusCallback{

		@Override
		public void onAutoFocus(boolean success, Camera focusedCamera) {
			try{focusedCamera.takePicture(shutterListener, null, pictureListener);}catch(Exception e){}
		}
		
	}
	
	/**
	 * A no-op shutter callback passed to takePicture.
	 */
	class ShutterListener implements Camera.ShutterCallback{

		@Override
		public void onShutter() {}
    	
    }
	
	/**
	 * Hands the JPEG bytes to a background task so decoding and file writes stay off the UI
	 * thread.
	 */
	class PictureListener implements Camera.PictureCallback{

		@Override
		public void onPictureTaken(byte[] data, Camera pictureCamera) {
			new SavePictureTask(data).execute();
		}
		
		/**
		 * Writes the raw JPEG to selfieDir plus a timestamp name, then overwrites that file with a
		 * copy decoded to screen size, rotated by cameraRotation and saved at quality 90. It logs
		 * the path, name and app label through IntruderLogger and sets the isNew preference. Each
		 * failure branch repeats the decode, rotate, write and log steps and returns early.
		 */
		class SavePictureTask extends AsyncTask<Void, Void, Void>{

			private final byte[] jpegData;
			
			SavePictureTask(byte[] jpeg) {
				this.jpegData=jpeg;
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				File f = new File(selfieDir);
				// Creates the selfieVault folder on the first capture.
				if(!f.exists())f.mkdirs();
				// The pattern uses underscores in the time part; two captures in the same second
				// get the same name, and the later one writes to the same path.
				String name = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss").format(Calendar.getInstance().getTime());
				String path=selfieDir+name+".jpg";
				FileOutputStream fos = null;
				Bitmap bitmap;
				try{
					fos=new FileOutputStream(path);
					try{
						fos.write(jpegData);
						fos.close();
						fos.flush();
					}catch(FileNotFoundException e){
						e.printStackTrace();
						BitmapFactory.Options options=new BitmapFactory.Options();
				        // Two-pass decode: the first pass reads only the bounds, so the sample
				        // size can be chosen against the screen width and height less 100 px
				        // before the real decode.
				        options.inJustDecodeBounds = true;
				        BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
				        options.inSampleSize = AppUtils.calculateInSampleSize(options, screenWidth, screenHeight-100);
				        options.inJustDecodeBounds = false;
				        options.inPurgeable = true;
				        options.inInputShareable = true;
				        bitmap=BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
				        bitmap=rotateBitmap(bitmap, cameraRotation);
						fos=new FileOutputStream(path);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
						fos.close();
						fos.flush();
						IntruderLogger log=new IntruderLogger(getApplicationContext());
						// This branch starts the label at "app lock", so an unknown package still
						// logs a label; the other branches leave it null.
						String appLabel=null;
						if(wifiLock){
							appLabel="Wifi";
						}else if(btLock){
							appLabel="Bluetooth";
						}else{
							appLabel="app lock";
							try {
								appLabel=getPackageManager().getApplicationInfo(fromAccess?WindowChangeDetectingService.currentPackage:MyAppLockService.currentPackage, 0).loadLabel(getPackageManager())+"";
							} catch (PackageManager.NameNotFoundException ex) {
							}
						}
						log.logIntruder(path, name,appLabel);
						editor.putBoolean("isNew", true);
						editor.commit();
						bitmap.recycle();
						// Every catch branch returns, so the code after the outer try runs only
						// when the raw bytes were written without an exception.
						return null;
					}catch (IOException e) {
						e.printStackTrace();
						try{fos.close();}catch(IOException ex){}
						BitmapFactory.Options options=new BitmapFactory.Options();
				        options.inJustDecodeBounds = true;
				        BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
				        options.inSampleSize = AppUtils.calculateInSampleSize(options, screenWidth, screenHeight-100);
				        options.inJustDecodeBounds = false;
				        options.inPurgeable = true;
				        options.inInputShareable = true;
				        bitmap=BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
				        bitmap=rotateBitmap(bitmap, cameraRotation);
						fos=new FileOutputStream(path);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
						fos.close();
						fos.flush();
						IntruderLogger log=new IntruderLogger(getApplicationContext());
						String appLabel=null;
						if(wifiLock){
							appLabel="Wifi";
						}else if(btLock){
							appLabel="Bluetooth";
						}else{
							try {
								appLabel=getPackageManager().getApplicationInfo(fromAccess?WindowChangeDetectingService.currentPackage:MyAppLockService.currentPackage, 0).loadLabel(getPackageManager())+"";
							} catch (PackageManager.NameNotFoundException ex) {
								ex.printStackTrace();
							}
						}
						log.logIntruder(path, name,appLabel);
						editor.putBoolean("isNew", true);
						editor.commit();
						bitmap.recycle();
						return null;
					}
				}catch(FileNotFoundException e){
					// Opening the output file failed: retry once and record the intrusion anyway
					e.printStackTrace();
					BitmapFactory.Options options=new BitmapFactory.Options();
			        options.inJustDecodeBounds = true;
			        BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
			        options.inSampleSize = AppUtils.calculateInSampleSize(options, screenWidth, screenHeight-100);
			        options.inJustDecodeBounds = false;
			        options.inPurgeable = true;
			        options.inInputShareable = true;
			        bitmap=BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
			        bitmap=rotateBitmap(bitmap, cameraRotation);
					try {
						fos=new FileOutputStream(path);
					} catch (FileNotFoundException ex) {
						ex.printStackTrace();
					}
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					try {
						fos.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
					try {
						fos.flush();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
					IntruderLogger log=new IntruderLogger(getApplicationContext());
					String appLabel=null;
					if(wifiLock){
						appLabel="Wifi";
					}else if(btLock){
						appLabel="Bluetooth";
					}else{
						try {
							appLabel=getPackageManager().getApplicationInfo(fromAccess?WindowChangeDetectingService.currentPackage:MyAppLockService.currentPackage, 0).loadLabel(getPackageManager())+"";
						} catch (PackageManager.NameNotFoundException ex) {
							ex.printStackTrace();
						}
					}
					log.logIntruder(path, name,appLabel);
					editor.putBoolean("isNew", true);
					editor.commit();
					bitmap.recycle();
					return null;
				}catch(IOException e){
					// Writing the re-encoded picture failed: retry once and record the intrusion anyway
					e.printStackTrace();
					BitmapFactory.Options options=new BitmapFactory.Options();
			        options.inJustDecodeBounds = true;
			        BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
			        options.inSampleSize = AppUtils.calculateInSampleSize(options, screenWidth, screenHeight-100);
			        options.inJustDecodeBounds = false;
			        options.inPurgeable = true;
			        options.inInputShareable = true;
			        bitmap=BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
			        bitmap=rotateBitmap(bitmap, cameraRotation);
					try {
						fos=new FileOutputStream(path);
					} catch (FileNotFoundException ex) {
						ex.printStackTrace();
					}
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					try {
						fos.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
					try {
						fos.flush();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
					IntruderLogger log=new IntruderLogger(getApplicationContext());
					String appLabel=null;
					if(wifiLock){
						appLabel="Wifi";
					}else if(btLock){
						appLabel="Bluetooth";
					}else{
						try {
							appLabel=getPackageManager().getApplicationInfo(fromAccess?WindowChangeDetectingService.currentPackage:MyAppLockService.currentPackage, 0).loadLabel(getPackageManager())+"";
						} catch (PackageManager.NameNotFoundException ex) {
							ex.printStackTrace();
						}
					}
					log.logIntruder(path, name,appLabel);
					editor.putBoolean("isNew", true);
					editor.commit();
					bitmap.recycle();
					return null;
				}
				// The raw picture was written: overwrite it with a scaled and rotated copy and record the intrusion
				BitmapFactory.Options options=new BitmapFactory.Options();
		        options.inJustDecodeBounds = true;
		        BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
		        options.inSampleSize = AppUtils.calculateInSampleSize(options, screenWidth, screenHeight-100);
		        options.inJustDecodeBounds = false;
		        options.inPurgeable = true;
		        options.inInputShareable = true;
		        bitmap=BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
		        // If rotation throws, the unrotated decoded bitmap is saved instead.
		        try {
					bitmap=rotateBitmap(bitmap, cameraRotation);
				} catch (Exception ex) {
				}
				try {
					fos=new FileOutputStream(path);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					fos.close();
					fos.flush();
					IntruderLogger log=new IntruderLogger(getApplicationContext());
					String appLabel=null;
					if(wifiLock){
						appLabel="Wifi";
					}else if(btLock){
						appLabel="Bluetooth";
					}else{
						try {
							appLabel=getPackageManager().getApplicationInfo(fromAccess?WindowChangeDetectingService.currentPackage:MyAppLockService.currentPackage, 0).loadLabel(getPackageManager())+"";
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
							appLabel=null;
						}
					}
					log.logIntruder(path, name,appLabel);
					editor.putBoolean("isNew", true);
					editor.commit();
					bitmap.recycle();
				} catch (FileNotFoundException ex) {
					ex.printStackTrace();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// Unmutes the system stream only when isMute is off, matching the mute done before
				// autofocus in captureIntruderPhoto.
				if(!muted){
					try{((AudioManager)getSystemService(AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, false);}catch(Exception e){}
				}
			}
			
		}

    	
    }
	
	/**
	 * Back opens the home screen instead of going back to the locked app, then the default
	 * behaviour finishes this screen.
	 */
	@Override
	public void onBackPressed() {
		Intent i=new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		super.onBackPressed();
	}
    
    /**
     * Field order matters: prefs and the wifiLock, btLock and fromAccess extras are set before
     * LoadAppIconTask runs, because that task reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_lock);
    	prefs=PreferenceManager.getDefaultSharedPreferences(this);
    	muted=prefs.getBoolean("isMute", true);
    	try{
    	// Ad setup errors are ignored; the ad container appears only when AdShowListener sees a
    	// loaded ad.
    	adView=(AdView)findViewById(R.id.adView);
    	adView.loadAd(new AdRequest.Builder().build());
    	adView.setAdListener(new AdShowListener());
    	}catch(Exception e){}
    	wifiLock=getIntent().getBooleanExtra("wifiLock", false);
    	btLock=getIntent().getBooleanExtra("btLock", false);
    	fromAccess=getIntent().getBooleanExtra("fromAccess", false);
    	selfieDir=getFilesDir()+"/selfieVault/";
    	// With the default of 1, the very first wrong PIN takes the photo.
    	maxTryCount=prefs.getInt("tryCount", 1);
    	mainLayout=(RelativeLayout)findViewById(R.id.rll_main);
    	new LoadAppIconTask().execute();
    	((TextView)findViewById(R.id.textView1)).setTypeface(AppUtils.typeface);
    	((TextView)findViewById(R.id.textView2)).setTypeface(AppUtils.typeface);
    	((TextView)findViewById(R.id.textView3)).setTypeface(AppUtils.typeface);
    	((TextView)findViewById(R.id.textView4)).setTypeface(AppUtils.typeface);
    	((TextView)findViewById(R.id.textView5)).setTypeface(AppUtils.typeface);
    	((TextView)findViewById(R.id.textView6)).setTypeface(AppUtils.typeface);
    	((TextView)findViewById(R.id.textView7)).setTypeface(AppUtils.typeface);
    	((TextView)findViewById(R.id.textView8)).setTypeface(AppUtils.typeface);
    	((TextView)findViewById(R.id.textView9)).setTypeface(AppUtils.typeface);
    	((TextView)findViewById(R.id.textView0)).setTypeface(AppUtils.typeface);
    	dotsLayout=(LinearLayout)findViewById(R.id.ll_dots);
    	String bgPath=getFilesDir()+"/lock_bg.jpg";
    	// The signature comes from the file's modification time, so a replaced background is not
    	// served from Glide's cache; a missing file has time 0 and shows the dark grey
    	// placeholder.
    	Glide.with(getApplicationContext()).load(bgPath).dontAnimate().placeholder(new ColorDrawable(Color.DKGRAY)).signature(new StringSignature(new File(bgPath).lastModified()+"")).into((ImageView)findViewById(R.id.imageView5));
    	vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);
    	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)createSoundPool();
    	else createLegacySoundPool();
    	soundPool.setOnLoadCompleteListener(new SoundLoadListener());
    	clickSoundId=soundPool.load(this, R.raw.click, 1);
    	AudioManager audioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
    	// Click volume is the music stream's current level as a fraction; a level of 5 out of 15
    	// gives about 0.333.
    	soundVolume=(float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)/audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    	// The stored PIN, with a built-in default when none is saved.
    	password=prefs.getString("password", "176");
    	soundEnabled=prefs.getBoolean("sound_flag_app", true);
    	vibrateEnabled=prefs.getBoolean("vib_flag_app", false);
    	editor=prefs.edit();
    	findViewById(R.id.rForget).setOnClickListener(forgetListener);
    	findViewById(R.id.rDelete).setOnClickListener(keypadListener);
    	findViewById(R.id.r0).setOnClickListener(keypadListener);
    	findViewById(R.id.r1).setOnClickListener(keypadListener);
    	findViewById(R.id.r2).setOnClickListener(keypadListener);
    	findViewById(R.id.r3).setOnClickListener(keypadListener);
    	findViewById(R.id.r4).setOnClickListener(keypadListener);
    	findViewById(R.id.r5).setOnClickListener(keypadListener);
    	findViewById(R.id.r6).setOnClickListener(keypadListener);
    	findViewById(R.id.r7).setOnClickListener(keypadListener);
    	findViewById(R.id.r8).setOnClickListener(keypadListener);
    	findViewById(R.id.r9).setOnClickListener(keypadListener);
    	// Each key gets its own touch-feedback listener in addition to the shared click listener.
    	findViewById(R.id.r0).setOnTouchListener(new KeyPressFeedbackListener(getApplicationContext()));
    	findViewById(R.id.r1).setOnTouchListener(new KeyPressFeedbackListener(getApplicationContext()));
    	findViewById(R.id.r2).setOnTouchListener(new KeyPressFeedbackListener(getApplicationContext()));
    	findViewById(R.id.r3).setOnTouchListener(new KeyPressFeedbackListener(getApplicationContext()));
    	findViewById(R.id.r4).setOnTouchListener(new KeyPressFeedbackListener(getApplicationContext()));
    	findViewById(R.id.r5).setOnTouchListener(new KeyPressFeedbackListener(getApplicationContext()));
    	findViewById(R.id.r6).setOnTouchListener(new KeyPressFeedbackListener(getApplicationContext()));
    	findViewById(R.id.r7).setOnTouchListener(new KeyPressFeedbackListener(getApplicationContext()));
    	findViewById(R.id.r8).setOnTouchListener(new KeyPressFeedbackListener(getApplicationContext()));
    	findViewById(R.id.r9).setOnTouchListener(new KeyPressFeedbackListener(getApplicationContext()));
    	findViewById(R.id.rForget).setOnTouchListener(new KeyPressFeedbackListener(getApplicationContext()));
    	findViewById(R.id.rDelete).setOnTouchListener(new KeyPressFeedbackListener(getApplicationContext()));
    	dot1=(ToggleButton)findViewById(R.id.imageView1);
    	dot2=(ToggleButton)findViewById(R.id.imageView2);
    	dot3=(ToggleButton)findViewById(R.id.imageView3);
    	dot4=(ToggleButton)findViewById(R.id.imageView4);
    	shakeAnimation=AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
    	shakeAnimation.setAnimationListener(new ShakeAnimationListener());
    	
    	// The display size is kept for SavePictureTask's downsampling.
    	DisplayMetrics metrics = new DisplayMetrics();
        AppLockActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        
        // Each failed check (hardware, secure lock screen with enrolled fingerprints, permission)
        // shows a toast and leaves only PIN unlock. Listening starts only when the key and cipher
        // are ready.
        if(prefs.getBoolean("isFinger", false)){
        	keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            if (!fingerprintManager.isHardwareDetected()) {
                Toast.makeText(getApplicationContext(),"FingerPrint Hardware not found", Toast.LENGTH_LONG).show();
            } else if(!keyguardManager.isKeyguardSecure()||!fingerprintManager.hasEnrolledFingerprints()) {
                Toast.makeText(this, "Register at least one fingerprint in Settings", Toast.LENGTH_LONG).show();
            }else if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED){
            	Toast.makeText(this, "Fingerprint authentication permission not enabled", Toast.LENGTH_LONG).show();
			}else{
	            createFingerprintKey();
	            if(initCipher()){
	            	// cryptoObject and fingerprintHelper stay in fields so onPause and onResume
	            	// can stop and restart listening.
	            	cryptoObject = new FingerprintManager.CryptoObject(cipher);
	            	fingerprintHelper = new FingerprintAuthHelper(this);
	            	fingerprintHelper.authenticate(fingerprintManager, cryptoObject, new FingerprintCallbackImpl());
	            	// The scanner hint is shown only once, tracked by the isFirstTimeFinger
	            	// preference.
	            	if(prefs.getBoolean("isFirstTimeFinger", true)){
	            		editor.putBoolean("isFirstTimeFinger", false);
	                    editor.commit();
	                    Toast.makeText(getApplicationContext(), "Touch the fingerprint scanner to unlock", Toast.LENGTH_SHORT).show();
	                }
	            }
            }    
        }
        
        // The fake cover inflates over the lock UI with an "Unfortunately, <name> has stopped"
        // message. The first tap on its button shows a swipe hint, and later taps act as Back. A
        // long enough rightward swipe on the button hides the cover and shows the keypad.
        if(prefs.getBoolean("isFakeCover", false)){
			View stub = findViewById(R.id.stub1);
	        View inflated = ((ViewStub) stub).inflate();
	        String appName="App";
	        if(wifiLock){
	        	appName="Wifi";
	        }else if(btLock){
	        	appName="Bluetooth";
	        }else{
	        	try {
	        		appName=getPackageManager().getApplicationInfo(fromAccess?WindowChangeDetectingService.currentPackage:MyAppLockService.currentPackage, 0).loadLabel(getPackageManager())+"";
				} catch (PackageManager.NameNotFoundException e) {
				}
	        }
	        ((TextView)inflated.findViewById(R.id.textView1)).setText("Unfortunately, "+appName+" has stopped");
	        final Button fakeButton=(Button)inflated.findViewById(R.id.button1);
	        fakeButton.post(new Runnable() {
				@Override
				public void run() {
					// Width is only known after layout, hence the post; a 400 px button gives
					// 400*45/100 = 180 px.
					buttonSwipeThreshold=fakeButton.getWidth()*45/100;
				}
			});
	        fakeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(prefs.getBoolean("isFirstFake", true)){
	                     Toast.makeText(getApplicationContext(), "Swipe from left to right on button.", Toast.LENGTH_SHORT).show();
	                     editor.putBoolean("isFirstFake", false);
	                     editor.commit();
	                 }else{
	                	 onBackPressed();
	                 }
				}
			});
	        fakeButton.setOnTouchListener(new SwipeTouchListener(inflated));
        }
        // Opens the background picker with request code 999; onActivityResult reloads the
        // background when it returns OK.
        findViewById(R.id.rlThemeIcon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i=new Intent(getApplicationContext(),BackGroundsActivity.class);
				i.putExtra("fromLock", true);
				startActivityForResult(i, 999);
			}
		});
    }
    
    /**
     * Shared between the DOWN and UP events that SwipeTouchListener handles separately.
     */
    protected int swipeDownX,swipeUpX;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(requestCode==999&&resultCode==RESULT_OK){
    		File bgFile=new File(getFilesDir()+"/lock_bg.jpg");
        	// Reloads with centerCrop and a fresh modification-time signature, so the newly chosen
        	// image replaces the cached one.
        	Glide.with(getApplicationContext()).load(bgFile).centerCrop().dontAnimate().placeholder(new ColorDrawable(Color.DKGRAY)).signature(new StringSignature(bgFile.lastModified()+"")).into((ImageView)findViewById(R.id.imageView5));
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
	protected void onDestroy() {
    	// Stops the last click stream and releases the pool.
    	if(soundPool!=null){
    		soundPool.autoPause();
    		soundPool.stop(soundStreamId);
    		soundPool.release();
    	}
    	try{
    		// Releases the intruder camera if it was opened; errors here are ignored so
    		// super.onDestroy still runs.
    		if(camera!=null){
    			camera.stopPreview();
    			camera.release();
    			camera=null;
    		}
    		System.gc();
    	}catch(Exception e){}
		super.onDestroy();
	}
    
    @Override
    protected void onPause() {
    	// Listening stops while paused; the helper exists only if fingerprint setup succeeded in
    	// onCreate.
    	if(fingerprintHelper!=null&&fingerprintHelper.cancellationSignal!=null){
    		fingerprintHelper.stopListening();
    	}
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	// Re-reading the password here picks up a PIN changed through the Forget flow.
    	overridePendingTransition(0, 0);
    	// Forget may have set a new PIN while this screen waited behind ResetActivity.
    	password=prefs.getString("password", "176");
    	// Restarts listening after a pause with a callback that does the same as
    	// FingerprintCallbackImpl: reveal unlock on success, a 200 ms vibration on failure.
    	if(fingerprintHelper!=null&&fingerprintHelper.cancellationSignal!=null){
    		fingerprintHelper.startListening();
    		fingerprintHelper.authenticate(fingerprintManager, cryptoObject, new FingerprintAuthCallback() {
				@Override
				public void onAuthSuccess() {
					unlockWithReveal();
				}
				
				@Override
				public void onAuthFailure() {
					vibrator.vibrate(200);
				}
			});
    	}
		super.onResume();
	}
    
    /**
     * Shows the ad container only after an ad has loaded.
     */
    class AdShowListener extends AdListener{

		@Override
		public void onAdLoaded() {
			findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
			super.onAdLoaded();
		}
    	
    }
    
}
