/*
 * Runs a screensaver dream that alternates between a slideshow of asset images and a sequence of
 * raw-resource videos. Each list has a cursor that steps through its names and returns "" one step
 * past the end, then starts over. In the image phase a Timer thread picks the next name every 10
 * seconds and posts it to main-thread handlers, which decode and show the image. When images run
 * out, the timer is cancelled and the video phase starts. When videos run out, the completion
 * listener goes back to images, or loops the videos if there are no images. onAttachedToWindow
 * must run first, because it looks up the views that every later callback uses.
 */
package com.renratec.daydream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.service.dreams.DreamService;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class MainDreamService extends DreamService {
	private static String TAG = "MainDreamService";
	private ImageView imageview;
	private VideoView videoview;
	private String[] imageArray = {};
	private String[] videoArray = {"video1","video2"};
	/**
	 * Cursor value -1 means nothing has been shown yet, so the next call returns the first entry.
	 */
	private int countImage = -1;
	private int countVideo = -1;
	
	private Timer changeImageTimer = null;
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Hide system UI
		setFullscreen(true);
		// Set the dream layout
		setContentView(R.layout.activity_main);
		
		imageview = findViewById(R.id.imageview);
		videoview = findViewById(R.id.videoview);
		// Playback only advances through this listener, so each video's end is what starts the
		// next one.
		videoview.setOnCompletionListener(onCompletionListener);
	}
	
	private OnCompletionListener onCompletionListener = new OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			String videoName = getNextVideoName();
			if(!videoName.equals("")){
				videoview.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/raw/" + videoName));
				videoview.start();
			}else{
				if(imageArray.length > 0){
					changeToImageHandler.sendEmptyMessage(0);
				}else{
					// End of the list reached: wrap around to the first video
					videoName = getNextVideoName();
					// The preceding call already reset countVideo to -1, so this call returns
					// videoArray[0].
					videoview.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/raw/" + videoName));
					videoview.start();
				}
			}
		}
	};
	
	@Override
	public void onDreamingStarted() {
		super.onDreamingStarted();
		if(imageArray.length > 0){
			imageview.setVisibility(View.VISIBLE);
			videoview.setVisibility(View.INVISIBLE);
			
			// Schedule a repeated task to do some regular work
			changeImageTimer = new Timer();
			// A delay of 0 shows the first image at once. The 10000 ms period keeps each image,
			// including the last, up for 10 seconds before the next tick.
			changeImageTimer.schedule(new ChangeTimer(), 0, 10000);
		}else if(videoArray.length > 0){
			imageview.setVisibility(View.INVISIBLE);
			videoview.setVisibility(View.VISIBLE);
			String videoName = getNextVideoName();
			videoview.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/raw/" + videoName));
			videoview.start();
		}
	}
	
	private class ChangeTimer extends TimerTask {
		@Override
		public void run() {
			Log.d(TAG, "Change image");
			String imageName = getNextImageName();
			if(!imageName.equals("")){
				Bundle data = new Bundle();
				data.putString("IMAGE_NAME", imageName);
				// The "IMAGE_NAME" key must match the one read in loadImageHandler.
				Message msg = new Message();
				msg.setData(data);
				loadImageHandler.sendMessage(msg);
			}else{
				if(videoArray.length > 0){
					// A cancelled Timer cannot be scheduled again, which is why
					// changeToImageHandler builds a new one.
					changeImageTimer.cancel();
					changeToVideoHandler.sendEmptyMessage(0);
				}
			}
		}
	}
	
	@Override
	public void onDreamingStopped() {
		if(videoArray.length > 0){
			videoview.stopPlayback();
		}
		
		if(imageArray.length > 0){
			// Cancelling the timer stops ticks that would otherwise keep posting to the handlers
			// after the dream ends.
			changeImageTimer.cancel();
		}
		super.onDreamingStopped();
	}

	// Returns "" after the last image and resets to the start
	private String getNextImageName(){
		String nextImageName = "";
		
		if(countImage == -1){
			countImage = 0;
			nextImageName = imageArray[countImage];
		}else if(countImage == imageArray.length - 1){
			countImage = -1;
			nextImageName = "";
		}else{
			countImage++;
			nextImageName = imageArray[countImage];
		}
		
		Log.d(TAG, "getNextImageName= " + nextImageName);
		return nextImageName;
	}
	
	// Returns "" after the last video and resets to the start
	private String getNextVideoName(){
		String nextVideoName = "";
		
		if(countVideo == -1){
			countVideo = 0;
			nextVideoName = videoArray[countVideo];
		}else if(countVideo == videoArray.length - 1){
			countVideo = -1;
			nextVideoName = "";
		}else{
			countVideo++;
			nextVideoName = videoArray[countVideo];
		}
		
		Log.d(TAG, "getNextVideoName= " + nextVideoName);
		return nextVideoName;
	}	
	
	/**
	 * These handlers are created along with the service and have no explicit Looper, so they run
	 * on the service's main thread, where views may be changed.
	 */
	private Handler loadImageHandler = new Handler(){
		public void handleMessage(Message msg) {
			String imageName = msg.getData().getString("IMAGE_NAME");
	      Bitmap bmp = null;
	      try {
	          // The name is a path relative to the app's assets folder. If opening it fails, the
	          // previous bitmap stays on screen.
	          InputStream is = getAssets().open(imageName);
	          bmp = BitmapFactory.decodeStream(is);
	          is.close();
	          imageview.setImageBitmap(bmp);
	      } catch (IOException e) {
	      	e.printStackTrace();
	      }
	      super.handleMessage(msg);
	  }
	};
	
	private Handler changeToVideoHandler = new Handler(){
		public void handleMessage(Message msg) {
			imageview.setVisibility(View.INVISIBLE);
			videoview.setVisibility(View.VISIBLE);
			String videoName = getNextVideoName();
			videoview.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/raw/" + videoName));
			videoview.start();
	      super.handleMessage(msg);
		}
	};	
	
	private Handler changeToImageHandler = new Handler(){
		public void handleMessage(Message msg) {
			imageview.setVisibility(View.VISIBLE);
			videoview.setVisibility(View.INVISIBLE);
			// Starts the slideshow again from the first image, because getNextImageName reset its
			// cursor when it returned "".
			changeImageTimer = new Timer();
			changeImageTimer.schedule(new ChangeTimer(), 0, 10000);
	      super.handleMessage(msg);
		}
	};	
	
}
