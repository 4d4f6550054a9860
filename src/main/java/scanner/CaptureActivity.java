package scanner;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.ui.virtual_adapter.CStartSync;

import java.util.List;

/**
 * QR scanner for app sync: shows the camera preview, decodes preview frames until a QR code is
 * read, and hands its text to CStartSync.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback
{
	private SurfaceHolder m_surfaceHolder = null;
	private boolean m_bHasSurface = false;
	private Camera m_camera = null;
	private Camera.Size m_previewSize = null;
	private final QRCodeReader m_qrCodeReader = new QRCodeReader();
	/**
	 * True once a text went to CStartSync. Scanning stays stopped until this window gets the focus
	 * back (the dialog CStartSync showed was closed) or the camera is opened again.
	 */
	private boolean m_bHandedOver = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		PushAgent.getInstance(this).onAppStart();
		TextView textView = (TextView) findViewById(R.id.id_text_title);
		textView.setText("扫描二维码");
		ImageButton imageButtonBackWard = (ImageButton) findViewById(R.id.id_btn_backward);
		imageButtonBackWard.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.id_surface_capture_preview);
		m_surfaceHolder = surfaceView.getHolder();
		m_surfaceHolder.addCallback(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		String strClassName = getClass().getSimpleName();
		MobclickAgent.onPageStart(strClassName);
		MobclickAgent.onResume(this);
		// On the first start the camera opens in surfaceCreated.
		if (m_bHasSurface)
		{
			openCamera();
		}
	}

	@Override
	protected void onPause()
	{
		releaseCamera();
		super.onPause();
		String strClassName = getClass().getSimpleName();
		MobclickAgent.onPageEnd(strClassName);
		MobclickAgent.onPause(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && m_bHandedOver && m_camera != null)
		{
			m_bHandedOver = false;
			m_camera.setOneShotPreviewCallback(this);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		m_bHasSurface = true;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		m_bHasSurface = false;
	}

	/**
	 * Opens the back camera on the preview surface and asks for the first frame.
	 */
	private void openCamera()
	{
		if (m_camera != null)
		{
			return;
		}
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int iCameraId = 0;
		for (int i = 0; i < Camera.getNumberOfCameras(); i++)
		{
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
			{
				iCameraId = i;
				break;
			}
		}
		try
		{
			m_camera = Camera.open(iCameraId);
			Camera.Parameters parameters = m_camera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			{
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				m_camera.setParameters(parameters);
			}
			m_previewSize = m_camera.getParameters().getPreviewSize();
			// Turns the sensor image upright for the screen's current rotation.
			int iDegrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
			m_camera.setDisplayOrientation((cameraInfo.orientation - iDegrees + 360) % 360);
			m_camera.setPreviewDisplay(m_surfaceHolder);
			m_camera.startPreview();
			m_bHandedOver = false;
			m_camera.setOneShotPreviewCallback(this);
		}
		catch (Exception e)
		{
			// The camera is missing or used by another app.
			e.printStackTrace();
			releaseCamera();
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_LONG).show();
		}
	}

	private void releaseCamera()
	{
		if (m_camera != null)
		{
			m_camera.setPreviewCallback(null);
			m_camera.stopPreview();
			m_camera.release();
			m_camera = null;
		}
	}

	/**
	 * One NV21 preview frame. A frame without a readable QR code asks for the next one.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		String strText = decode(data);
		if (strText == null)
		{
			camera.setOneShotPreviewCallback(this);
		}
		else
		{
			m_bHandedOver = true;
			new CStartSync(this).startActivity(strText);
		}
	}

	/**
	 * The QR text in the frame's luminance (Y) plane, or null when none is found.
	 */
	private String decode(byte[] data)
	{
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, m_previewSize.width,
				m_previewSize.height, 0, 0, m_previewSize.width, m_previewSize.height, false);
		try
		{
			return m_qrCodeReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		}
		catch (ReaderException e)
		{
			return null;
		}
		finally
		{
			m_qrCodeReader.reset();
		}
	}
}
