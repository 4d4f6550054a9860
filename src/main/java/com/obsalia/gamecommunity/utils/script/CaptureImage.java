package com.obsalia.gamecommunity.utils.script;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class CaptureImage
{
	public static int RESULT_CODE = 1;
	
	private static MediaProjectionManager _projectionManager = null;
    private static MediaProjection _projection = null;
    private static Intent _intent = null;
    private static ImageReader _imageReader = null;
    private static int _width = 0;
    private static int _height = 0;
    private static int _screenDensity = 0;
    private static VirtualDisplay _virtualDisplay = null;
    private static DisplayMetrics _metrics = null;
    private static boolean _done = false;
    private static Activity _context = null;
    private static WindowManager _windowManager = null;
    
    private static int _rotation=0;
    
    private static ByteBuffer _bufData=null;
    private static int _bufSize=0;
	public CaptureImage() 
	{
	
	}
	
	public void create(Activity context)
	{
		_context = context;
		_projectionManager = (MediaProjectionManager) _context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        _metrics = new DisplayMetrics();
        _windowManager = _context.getWindowManager();
        _windowManager.getDefaultDisplay().getMetrics(_metrics);
        _screenDensity = _metrics.densityDpi;
        _width = _windowManager.getDefaultDisplay().getWidth();
        _height = _windowManager.getDefaultDisplay().getHeight();
        
		_intent = _projectionManager.createScreenCaptureIntent();
	}
	
	public boolean initProjection(int requestCode, int resultCode, Intent data)
	{
		boolean ret = false;
		if (requestCode == RESULT_CODE) 
		{
			if( _projection==null )
			{
	            _projection = _projectionManager.getMediaProjection(resultCode, data);
	            if( _projection==null )
	            {
	            	// permission not granted yet: ask again
	            	active();
	            	return ret;
	            }
			}
			System.out.println("T:----initProjection _projection,true");
			ret = true;
        }
		return ret;
	}
	
	public void active()
	{
		if( _context!=null )
			_context.startActivityForResult( _intent, RESULT_CODE );
	}
	
	public boolean saveFile(String fileName)
	{
		byte[] bufFile = captureImage();
		if( bufFile!=null )
		{
			int size = getImageSize();
			File file = new File(fileName);
			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream(file);
				fos.write(bufFile, 0, size);
				fos.close();
				return true;
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
				try
				{
					fos.close();
				}
				catch(IOException e2)
				{
				}
			}
		}
		
		return false;
	}
	
	public int prepareCapture(int rotation)
	{
		_done = false;
		
		if( _intent==null || _projection==null )
		{
			System.out.println("----prepareCapture err");
			return -1;
		}
		
		_rotation=rotation;
		
		if( rotation==1 && _width<_height )	//由竖屏变成了横屏
		{
			int temp = _width;
			_width = _height;
			_height=temp;
		}
		
		// 再次准备时先释放上一次的显示和读取器
		if( _virtualDisplay!=null )
			_virtualDisplay.release();
		if( _imageReader!=null )
			_imageReader.close();
		_imageReader = ImageReader.newInstance(_width, _height, PixelFormat.RGBA_8888, 1);

	    if (_imageReader != null) 
	    {
	    	_virtualDisplay = _projection.createVirtualDisplay(
	                "screen-mirror",
	                _width,
	                _height,
	                _screenDensity,
	                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
	                _imageReader.getSurface(), null, null);
	    }
	    
	    if( _virtualDisplay==null )	    
		{
	    	System.out.println("---T:prepareCapture _virtualDisplay==null");
			return -1;
		}
	    
	    _bufData = ByteBuffer.allocate(_width * _height * 4);
	    _done = true;
	    
	    System.out.println("---T:prepareCapture w="+_width+"h="+_height);
	    
	    return 0;
	}
	
	public int getWidth()
	{
		return _width;
	}
	
	public int getHeight()
	{
		return _height;
	}
	
	public int getImageSize()
	{
		return _bufSize;
	}
	
	public byte[] captureImage()
	{
		if(!_done)
		{
			System.out.println("--------_done == false");
			return null;
		}
		
		Image img = null;
		int width=0;
		int height=0;
		byte[] bs = null;
		try 
		{
			img = _imageReader.acquireLatestImage();
			if(img == null)
			{
				System.out.println("--------img == null");
				return null;
			}
			Image.Plane[] planes = img.getPlanes();
			if(planes == null)
			{
				System.out.println("--------planes == null");
				return null;
			}
			ByteBuffer buffer = planes[0].getBuffer();
			if(buffer == null)
			{
				System.out.println("--------buffer == null");
				return null;
			}
			
			width = img.getWidth();
			height = img.getHeight();
			int pixelStride = planes[0].getPixelStride();
			int rowStride = planes[0].getRowStride();
			int rowPadding = rowStride - pixelStride * width;
			// rows may be padded; copy into a wider bitmap, then crop to the real size
			Bitmap bitmap = Bitmap.createBitmap(width +rowPadding /pixelStride , height,Bitmap.Config.ARGB_8888);
			bitmap.copyPixelsFromBuffer(buffer);
			
			Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
			
			_bufData.clear();
			croppedBitmap.copyPixelsToBuffer(_bufData);
			_bufSize = _bufData.limit();
			bs=_bufData.array();
		} catch (Exception e) 
		{
			e.printStackTrace();
		} finally
		{
			if (img != null) 
			{
				img.close();
			}

		}
		
	    return bs;		
	}

}
