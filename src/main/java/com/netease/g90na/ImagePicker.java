/*
 * Lets the user take a photo or pick one from the gallery, optionally square-crops it with the
 * Crop library, and then writes a small and a big centre-cropped, scaled copy of it under the
 * picked_img folder. A call to execute or executeEx stores the target sizes and format in fields,
 * and then shows the choice dialog. The host activity must pass its results to onActivityResult,
 * which leads to rescaleImage. That method reads those same fields. Every outcome, success or not,
 * is reported to native code through NativeOnPickResult as a status code and two paths.
 */
package com.netease.g90na;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.netease.neox.NativeInterface;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;

class ImagePicker {

	static final int PICK_OK = 0;
	static final int PICK_FAIL = 1;
	static final int PICK_CANCEL = 2;
	static final int PICK_RESCALE_FAIL = 3;
	static final int PICK_SAVE_FAIL = 4;
	
	private Activity m_activity;
	private File m_captureFile;
	private int REQUEST_CAPTURE;
	private String m_pick_root;
	private File m_cropFile;
	
	private boolean m_ex_mode = false;
	/**
	 * These defaults hold until a call to execute or executeEx overwrites them; execute sets
	 * quality to 100 and leaves the format as PNG.
	 */
	private int m_small_w, m_small_h, m_big_w, m_big_h, m_output_format = 3, m_quality = 75;
	private boolean m_editable;
	private int m_max_length;
	
	public ImagePicker(Activity act) {
		m_activity = act;
		// Picked images are written under the NeoXRoot folder read from the neox_config
		// preferences.
		m_pick_root = m_activity.getSharedPreferences("neox_config", Context.MODE_PRIVATE).getString("NeoXRoot", null) + "/res/picked_img";
		File dir = new File(m_pick_root);
		if (!dir.exists()) dir.mkdirs();
		if (!m_activity.getCacheDir().exists()) m_activity.getCacheDir().mkdirs();
        
		// This request code tells camera results apart from Crop's REQUEST_PICK and REQUEST_CROP
		// codes in onActivityResult.
		REQUEST_CAPTURE = Math.abs(hashCode());
		
		// The capture file sits in the picked_img folder and is shared with the camera app through
		// the FileProvider URI, while the crop output stays in the app cache.
		m_captureFile = new File(dir, "neox_capture.jpg");
		m_cropFile = new File(m_activity.getCacheDir(), "cropped");
	}
	
	public boolean execute(int small_w, int small_h, int big_w, int big_h) {
		m_ex_mode = false;
		m_small_w = small_w;
		m_small_h = small_h;
		m_big_w = big_w;
		m_big_h = big_h;
		m_quality = 100;
		// Plain execute always routes the image through the square crop screen before rescaling.
		m_editable = true;
		showDialog();
		return true;
	}
	
	/**
	 * Ex mode: output_format 2 selects JPEG, any other value keeps PNG; the big image is scaled to
	 * max_length.
	 */
	public boolean executeEx(int small_w, int small_h, int max_length, int output_format, int quality, boolean cropEnable) {
		m_ex_mode = true;
		
		m_small_w = small_w;
		m_small_h = small_h;
		
		m_max_length = max_length;
		m_output_format = output_format;
		m_quality = quality;
		m_editable = cropEnable;

		showDialog();
		return true;
	}
	
	private void showDialog() {
		// Making the dialog non-cancelable means it can only close through a button, so each path
		// either starts an activity or reports PICK_CANCEL.
		AlertDialog.Builder builder = new AlertDialog.Builder(m_activity)
				.setTitle(R.string.neox_pick_image)
				.setIcon(R.drawable.ic_launcher)
				.setCancelable(false)
				.setPositiveButton(R.string.neox_pick_from_camera, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
		                Uri imageFileUri = FileProvider.getUriForFile(m_activity, m_activity.getPackageName() + ".fileprovider", m_captureFile);
		                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
		                m_activity.startActivityForResult(intent, REQUEST_CAPTURE);
		            }		
				})
				.setNeutralButton(R.string.neox_pick_from_library, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                Crop.pickImage(m_activity);
		            }
		        }) 
				.setNegativeButton(R.string.neox_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NativeInterface.NativeOnPickResult(PICK_CANCEL, null, null);
					}
                });
		
		// 启动picker之前请删除之前的暂存图片
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_cropFile.exists()) m_cropFile.delete();
				if (m_captureFile.exists()) m_captureFile.delete();
				builder.create().show();
			}
		});
	}
	
	private void rescaleImage(Uri result) {
		
		FileOutputStream outStream=null;
        try {  
        	Bitmap originBitmap;
        	originBitmap = MediaStore.Images.Media.getBitmap(m_activity.getContentResolver(), result);  
        	// 原图宽度/高度
            int o_width, o_height;
            o_width = originBitmap.getWidth();
            o_height = originBitmap.getHeight();
        	    
			// Both outputs share this hex prefix, so each small and big pair can be matched by
			// name.
			String prefix = Integer.toHexString(originBitmap.hashCode());

			String suffix = "png"; // 默认是png
			Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;

			if (m_ex_mode && m_output_format == 2) {
				suffix = "jpg";
				format = Bitmap.CompressFormat.JPEG;
			}
			if (m_ex_mode) {
				// Fit the longer side to m_max_length without upscaling and keep
				// the aspect ratio. E.g. 4000x3000 with max 1024 gives 1024x768.
				if (o_width > o_height) {
					// In ex mode the big target is recomputed from each source and stored in the
					// fields, replacing earlier values.
					m_big_w = Math.min(m_max_length, o_width);
					m_big_h = m_big_w * o_height / o_width;
				} else {
					m_big_h = Math.min(m_max_length, o_height);
					m_big_w = m_big_h * o_width / o_height;
				}
			}

			File small_file = new File(m_pick_root, prefix + "_small." + suffix);
			File big_file = new File(m_pick_root, prefix + "_big." + suffix);
			 
			//按照给定的宽高比例居中裁剪原始位图，然后缩放到给定的宽和高
			{
				int w, h;
		        // This compares aspect ratios by cross-multiplying. For example, a 100x50 target
		        // on a 400x400 source gives 50*400 < 100*400, so the full width of 400 is kept and
		        // h = 50*400/100 = 200, cut from y = 100.
		        if (m_small_h * o_width < m_small_w * o_height) {
		        	w = o_width;
		        	h = m_small_h * o_width / m_small_w;
		        } else {
		        	h = o_height;
		        	w = m_small_w * o_height / m_small_h;
		        }
		        // Integer division truncates, so the crop box can be a pixel narrower than the
		        // exact ratio, and the offsets centre it.
		        Bitmap newBitmap = Bitmap.createBitmap(originBitmap, (o_width - w) / 2, (o_height - h) / 2, w, h);
		        newBitmap = Bitmap.createScaledBitmap(newBitmap, m_small_w, m_small_h, true);

		        outStream = new FileOutputStream(small_file);  
		        newBitmap.compress(format, m_quality, outStream);  
				outStream.close();
			}
			
			{
				int w, h;
	        	// In ex mode the big target already has the source's aspect ratio, so this crop
	        	// keeps the whole image. For example, 4000x3000 with a 1024x768 target gives h =
	        	// 3000 and w = 1024*3000/768 = 4000.
	        	if (m_big_h * o_width < m_big_w * o_height) {
	        		w = o_width;
	        		h = m_big_h * o_width / m_big_w;
	        	} else {
	        		h = o_height;
	        		w = m_big_w * o_height / m_big_h;
	        	}
	        	
	        	Bitmap newBitmap = Bitmap.createBitmap(originBitmap, (o_width - w) / 2, (o_height - h) / 2, w, h);
		        newBitmap = Bitmap.createScaledBitmap(newBitmap, m_big_w, m_big_h, true);
	        	
		        // This stream is closed by the finally block, which also runs after any failure in
		        // either block.
		        outStream = new FileOutputStream(big_file);  
		        newBitmap.compress(format, m_quality, outStream);  
			}
            
        	NativeInterface.NativeOnPickResult(PICK_OK, small_file.getAbsolutePath(), big_file.getAbsolutePath());
        } catch (Exception e) {
        	// Any exception here, including a failed decode of the source URI, is reported as
        	// PICK_SAVE_FAIL with null paths.
        	NativeInterface.NativeOnPickResult(PICK_SAVE_FAIL, null, null);
        } finally {
        	if (outStream != null) {
        		try {
    				outStream.close();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
        	}
        }
		
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A camera result is trusted only if the capture file exists, since the camera writes to
		// the EXTRA_OUTPUT URI and not into data.
		if (requestCode == REQUEST_CAPTURE) {
			if (resultCode == Activity.RESULT_OK) {
				if (m_captureFile.exists()) {
					if (!m_editable) {
						rescaleImage(Uri.fromFile(m_captureFile));
					} else {
						// The square crop's result returns later as REQUEST_CROP, and that branch
						// finally calls rescaleImage.
						new Crop(Uri.fromFile(m_captureFile)).output(Uri.fromFile(m_cropFile)).asSquare().start(m_activity);
					}
		        } else {
		        	NativeInterface.NativeOnPickResult(PICK_FAIL, null, null);
		        }
			} else if (resultCode == Activity.RESULT_CANCELED) {
				NativeInterface.NativeOnPickResult(PICK_CANCEL, null, null);
			} else {
				NativeInterface.NativeOnPickResult(PICK_FAIL, null, null);
			}
		} else if (requestCode == Crop.REQUEST_PICK) {
			if (resultCode == Activity.RESULT_OK) {
				if (!m_editable) {
					// For a gallery pick, the chosen image's URI arrives in the result intent's
					// data.
					rescaleImage(data.getData());
				} else {
					new Crop(data.getData()).output(Uri.fromFile(m_cropFile)).asSquare().start(m_activity);
				}
	        } else if (resultCode == Activity.RESULT_CANCELED) {
				NativeInterface.NativeOnPickResult(PICK_CANCEL, null, null);
			} else {
				NativeInterface.NativeOnPickResult(PICK_FAIL, null, null);
			}
		} else if (requestCode == Crop.REQUEST_CROP) {
	        if (resultCode == Activity.RESULT_OK) {
	        	rescaleImage(Crop.getOutput(data));
	        } else if (resultCode == Activity.RESULT_CANCELED) {
				NativeInterface.NativeOnPickResult(PICK_CANCEL, null, null);
			} else {
				// A crop that ends neither OK nor cancelled is reported as a save failure instead
				// of PICK_FAIL.
				NativeInterface.NativeOnPickResult(PICK_SAVE_FAIL, null, null);
			}
        }
	}	
}
