/*
 * Serves one HTTP connection on its own thread. The loop hands each request on conn to
 * httpService, and the finally block shuts the connection down however the loop ends, whether the
 * peer closed it, an error was thrown or the thread was interrupted.
 */
package httpServer;

import java.io.IOException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpService;

/**
 * 一个客户端连接的工作线程：连接打开且线程未被中断时逐个处理请求，
 * 出错、超时或对方关闭后关闭连接。
 */
public class obsaliaWebServiceWorker extends Thread 
{
	private final HttpService httpService;
	private final DefaultHttpServerConnection conn;

	public obsaliaWebServiceWorker(HttpService httpService, DefaultHttpServerConnection conn) 
	{
		this.httpService = httpService;
		this.conn = conn;
	}

	public void run()
	{
		try
		{
			while (!Thread.interrupted() && conn.isOpen()) 
			{
				// A fresh BasicHttpContext per request keeps attributes set while handling one
				// request out of the next.
				httpService.handleRequest(conn, new BasicHttpContext());
			}
		}
		catch (ConnectionClosedException e) 
		{
			// 客户端关闭了连接
		}
		catch (IOException e) 
		{
			// 读写出错或空闲超时
			e.printStackTrace();
		}
		catch (HttpException e) 
		{
			e.printStackTrace();
		}
		finally 
		{
			try 
			{
				// shutdown is reached on every exit path, and a failure while shutting down is
				// dropped so it cannot hide the error that ended the loop.
				conn.shutdown();
			} catch (IOException ignore) 
			{
			}
		}
	}
}
