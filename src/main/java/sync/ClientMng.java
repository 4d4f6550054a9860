/*
 * Pairs one ClientIo for commands with one FileDownMng for file transfers to the same host and
 * port. setEvent must come before connect, since both objects receive their event handlers when
 * connect creates them, and the other methods need a prior connect because they call those objects
 * directly. A file request first checks whether the target file already looks complete and, if so,
 * reports success without a transfer.
 */
package sync;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

//连接PC端，收发命令并管理文件下载
public class ClientMng {
	private String		_host;
    private int			_port;	
	private CConfig.FileDownEvent		_fileDownEvent	= null;	//文件下载事件
	private CConfig.ClientIoEvent		_clientIoEvent	= null;//连接状态事件
	private FileDownMng					_fileDownMng	= null;//多线程处理文件下载
	private ClientIo					_clientIo		= null;//命令收发
	//设置事件
	public void 	setEvent( final CConfig.ClientIoEvent clientIoEvent, final CConfig.FileDownEvent fileDownEvent ) {
		_clientIoEvent =  clientIoEvent;
		_fileDownEvent = fileDownEvent; 
	}
	//建立连接，已连接或连接中时不重复连接
	public void 	connect( final String host, final int port, final int selWaitTime ) throws IOException {
		
		// A new connection is made only when there is none yet or the last one is not connOk or
		// connPending; a pending or live one is left as it is.
		if ( _clientIo != null ) {
			CConfig.ConnStatus  connStatus = _clientIo.getConnStatus();
			if (connStatus == CConfig.ConnStatus.connOk || connStatus == CConfig.ConnStatus.connPending	) {
				return;
			}
		}
		System.out.println( "---connect --0");
		this._host = host;
		this._port = port;
		// A fresh ClientIo and FileDownMng replace the previous ones; nothing here disconnects the
		// old objects.
		_clientIo = new ClientIo(host,port, selWaitTime);//创建类对象，建立连接
		_clientIo.SetClientIoEvent( _clientIoEvent );
		_clientIo.connect();
		System.out.println("---connect --1");
		_fileDownMng = new FileDownMng(host, port,_fileDownEvent);//多线程处理文件下载
		System.out.println( "---connect --2");
		
	}
	//获取连接状态
	public  CConfig.ConnStatus getConnStus() {
		return _clientIo == null ? CConfig.ConnStatus.noConn : _clientIo.getConnStatus();
	}
	//断开连接
	public  void disConnect() {
		// Needs a prior connect, since both _clientIo and _fileDownMng are created there.
		_clientIo.disConnect();
		_fileDownMng.stop();
	}
	//通知PC端，并下载列表信息
	public  void DownPcGameInfoList() {
		_clientIo.DownPcGameInfoList();
	}
	//上传安装包信息
	public  void UpAndrGameInfoList(final ArrayList<CConfig.AppInfo> appInfoList ) {
		_clientIo.UpAndrGameInfoList( appInfoList );
	}
	//通知PC端游戏文件下载
	public  boolean DownPcFile(int fileId, String pcFileName, String saveFileName ) {
		
		File 				file = new File( saveFileName );
		boolean 			result;
		// A file that already passes checkFullFile is reported as downloaded through the file
		// manager's status queue, and no transfer starts.
		if ( checkFullFile( file ) ) {
			_fileDownMng.PushStatus( new FileStatus(fileId, CConfig.FileDownStatus.fdsFileDownSucc,0) );
			result = true;
		}else {
			// 新建一级主目录
			File dir = new File( file.getParent() );
			if ( !dir.exists() ){
				dir.mkdirs();
			}
			result = _fileDownMng.GetFile(fileId, pcFileName, saveFileName);//多线程处理下载
		}
		return result;
	}
	//获取已经下载的apk文件个数
	public int GetDownPcApkFileCount(){
		return _fileDownMng.getDownPcApkFileCount();
	}
	//请求下载png图片
	public void DownPcPngFile( HashMap<Integer, String> pngFileNames ,String saveFilePath ) {
		File 		dir = new File(saveFilePath );
		if ( !dir.exists() ){
			dir.mkdirs();
		}
		_fileDownMng.GetPngFile(pngFileNames, saveFilePath);
	}
	//判断文件是否完整：末尾字节不全为0
	private  boolean checkFullFile(File file ) {
		// Reads the last 10 bytes and counts the zero bytes: the file counts as complete unless
		// all of them are zero. A file shorter than 10 bytes gives seek a negative offset, which
		// throws, so it counts as incomplete, as does a missing file.
		boolean 	result = false;
		if ( file.exists() ) {
			int size = 10;
			byte[]buf = new byte[ size ] ;
			int	nCount = 0;
			try {
				RandomAccessFile	raf = new RandomAccessFile( file,"rw" );
				int len = (int)raf.length();

				raf.seek( len-size );
				size = raf.read(buf);//读取末尾数据
				raf.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return result;
			} catch (IOException e) {
				e.printStackTrace();
				return result;
			}
			for ( int i=0; i<size; i++ ) {
				if ( buf[i] == '\0' )
					nCount ++;
			}
			if ( nCount != size ) {
				result = true;
			}
		}
		return result;
	}
}
