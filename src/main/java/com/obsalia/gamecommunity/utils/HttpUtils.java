/*
 * Queues POST requests and sends them on one background thread that the constructor starts.
 * requestHttp numbers a request, stores it in a shared map and notifies the thread. The thread
 * waits while the map is empty, then removes and sends every queued entry. Each response whose
 * body could be read goes to all registered IPostComplete listeners, which run on that background
 * thread, not the main thread. Every instance starts its own thread.
 */
package com.obsalia.gamecommunity.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HttpUtils {

	interface IPostComplete {
		void OnPostComplete(CResponseInfo pResponseInfo);
	}

	/**
	 * Static, so IDs keep rising across all HttpUtils instances instead of restarting at 1 for
	 * each one.
	 */
	static int m_requestId = 0;
	/**
	 * Keyed by task ID in a HashMap, so the send order within a batch is not guaranteed to match
	 * submission order.
	 */
	private Map<Integer, CRequestInfo> m_mapIdUrl = null;
	private List<IPostComplete> m_listInterfacePostComplete;
	private boolean m_bContinue = true;

	public class CRequestInfo {
		int iTaskId;
		String strUrl;
		String strPostContent;
	}

	public class CResponseInfo {
		int iRetCode;
		String strResponseContent;
	}

	public void addCompleteListener(
			IPostComplete interfacePostComplete) {
		m_listInterfacePostComplete.add(interfacePostComplete);
	}

	public void removeCompleteListener(IPostComplete iPostComplete) {
		m_listInterfacePostComplete.remove(iPostComplete);
	}

	public void removeAllCompleteListener() {
		m_listInterfacePostComplete.clear();
	}

	public HttpUtils() {
		m_mapIdUrl = new HashMap<Integer, CRequestInfo>();
		m_listInterfacePostComplete = new ArrayList<IPostComplete>();
		// Field initializers run before the constructor body, so postThread already exists here
		// even though it is declared further down.
		postThread.start();
	}

	public int requestHttp(CRequestInfo requestInfo) {
		m_requestId++;
		requestInfo.iTaskId = m_requestId;
		synchronized (m_mapIdUrl) {
			// Put and notify happen under the same monitor that the sender holds while sending a
			// batch, so requestHttp blocks until any batch in progress has finished.
			m_mapIdUrl.put(m_requestId, requestInfo);
			m_mapIdUrl.notify();
		}
		return m_requestId;
	}

	public static String inputStream2String(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int i = -1;
		while ((i = is.read()) != -1) {
			baos.write(i);
		}
		return baos.toString();
	}

	private Thread postThread = new Thread() {
		@Override
		public void run() {
			while (m_bContinue) {
				try {
					synchronized (m_mapIdUrl) {
						// The size check runs under the lock, so a request added before the thread
						// reaches wait is not missed.
						if (m_mapIdUrl.size() == 0) {
							m_mapIdUrl.wait();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				synchronized (m_mapIdUrl) {
					Iterator<?> iterator = m_mapIdUrl.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator
								.next();
						CRequestInfo requestInfo = (CRequestInfo) entry
								.getValue();
						// The entry is removed before it is sent, so a request that fails is not
						// retried.
						iterator.remove();
						if (requestInfo != null) {
							sendRequest(requestInfo);
						}
					}
				}
			}
		}
	};

	private void sendRequest(CRequestInfo requestInfo) {
		HttpURLConnection connection = null;
		try {
		    URL url = new URL(requestInfo.strUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setRequestProperty("MyProperty", "this is me!");// 设置一个属性
			connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            // getBytes encodes the body with the platform default charset.
            os.write(requestInfo.strPostContent.getBytes());
            os.flush();
            os.close();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

            }
            // HttpURLConnection throws an IOException here for error statuses (400 and above), so
            // in those cases no listener is called.
            InputStream is = connection.getInputStream();
            String strResult = inputStream2String(is);
            CResponseInfo responseInfo = new CResponseInfo();
            responseInfo.iRetCode = connection.getResponseCode();
            responseInfo.strResponseContent = strResult;
            for (int iLoop = 0; iLoop < m_listInterfacePostComplete.size(); iLoop++) {
                IPostComplete iPostComplete = m_listInterfacePostComplete.get(iLoop);
                iPostComplete.OnPostComplete(responseInfo);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
		        connection.disconnect();
		    }
		}
	}
}
