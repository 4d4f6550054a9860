package httpServer;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLDecoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.FileEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class HttpMp4Handler implements HttpRequestHandler
{
	private String webRoot;
	private static final int BUFFER_LENGTH = 1024*1024;


	public HttpMp4Handler(String webRoot)
	{
		this.webRoot = webRoot;
	}
	
	@Override
	public void handle(HttpRequest request, HttpResponse response,
			HttpContext context) throws HttpException, IOException {
		
		String strTarget = URLDecoder.decode(request.getRequestLine().getUri(), "utf-8");
		File file2Download = new File(webRoot, strTarget);
		String strRoot = new File(webRoot).getCanonicalPath();
		strRoot = strRoot.endsWith(File.separator) ? strRoot : strRoot + File.separator;
		// 不存在的文件和网站根目录之外的路径都答复404
		if( !file2Download.exists() || !(file2Download.getCanonicalPath() + File.separator).startsWith(strRoot) )
		{
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
		}
		else if( !file2Download.isDirectory() )
		{
			String strContentType = URLConnection.guessContentTypeFromName( file2Download.getAbsolutePath() );
			if( strContentType==null )
			{
				strContentType = "application/octet-stream";
			}
			else
			{
				strContentType += "; charset=UTF-8";
			}
			HttpEntity entity = new FileEntity(file2Download, strContentType );
			response.setHeader("Content-Type",strContentType);
			response.setEntity(entity);
		}
	}

}
