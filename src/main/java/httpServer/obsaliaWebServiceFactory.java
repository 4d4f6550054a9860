package httpServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class obsaliaWebServiceFactory extends Thread 
{
	private volatile boolean isLoop=false;
	private volatile ServerSocket serverSocket;// close()关闭它以结束accept等待
	private int port;// 启动端口
	private String webRoot;// 网站根目录
	public obsaliaWebServiceFactory(int port, String webRoot) 
	{
		this.port = port;
		this.webRoot = webRoot;
	}

	public void run()
	{
		try
		{
			serverSocket = new ServerSocket(port);
			BasicHttpProcessor httpproc = new BasicHttpProcessor();
			// 设置HTTP必要的拦截器
			httpproc.addInterceptor(new ResponseDate());
			httpproc.addInterceptor(new ResponseServer());
			httpproc.addInterceptor(new ResponseContent());
			httpproc.addInterceptor(new ResponseConnControl());
			// 创建服务端的HTTP协议处理器
			HttpService httpService = new HttpService(httpproc,
					new DefaultConnectionReuseStrategy(),
					new DefaultHttpResponseFactory());
			// 设置HTTP参数
			HttpParams params = new BasicHttpParams();
			params.setIntParameter(HttpConnectionParams.SO_TIMEOUT, 5000)
					.setIntParameter(HttpConnectionParams.SOCKET_BUFFER_SIZE,
							8 * 1024)
					.setBooleanParameter(HttpConnectionParams.STALE_CONNECTION_CHECK,
							false)
					.setBooleanParameter(HttpConnectionParams.TCP_NODELAY, true)
					.setParameter(HttpProtocolParams.ORIGIN_SERVER,"WebServer/1.1");
			httpService.setParams(params);
			// 创建HTTP请求执行器注册表
			HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
			// 注册请求执行器
			registry.register("*", new HttpMp4Handler(webRoot));
			
			// 给HTTP服务端设置请求执行器注册表
			httpService.setHandlerResolver(registry);
			// 循环接收客户端的请求
			isLoop=true;
			while (isLoop && !Thread.interrupted()) 
			{			

				// 接收客户端请求
				Socket socket = serverSocket.accept();
				// 创建服务器端HTTP连接对象
				DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
				// 绑定客户端请求到服务器端HTTP连接对象
				conn.bind(socket, params);
				// 启动工作线程来进行通信
				Thread t = new obsaliaWebServiceWorker(httpService, conn);
				t.setDaemon(true);
				t.start();
			}
		}
		catch (IOException e) 
		{
			isLoop=false;
			e.printStackTrace();
		} finally {
			if (serverSocket != null) 
			{
				try 
				{
					serverSocket.close();
				} catch (IOException ignore) 
				{
				}
			}
		}
	}
	
	public void close()
	{
		isLoop=false;
		try
		{
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException ignore)
		{
		}
	}
}
