/*
 * Starts a listener thread at construction that takes FileStatus objects from a blocking queue and
 * passes each to the FileDownEvent callback, so callbacks run one at a time on that thread. Each
 * download request creates a new FileDown thread, which only pushes statuses onto the queue.
 * _downStatus counts single-file downloads: GetFile increments it and the FileDown thread
 * decrements it when it ends. stop interrupts the listener.
 */
package sync;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载文件类，与服务器方连接，通过多线程下载文件到本地
 * 文件下载的状态通过FileDownEvent类回调到上层，提供了下载pc apk文件和png原始文件列表功能
 *
 */
public class FileDownMng {  
	private CConfig.FileDownEvent _fileDownEvent=null;
	/**
	 * Unbounded, so put from download threads does not wait for the listener.
	 */
	private LinkedBlockingQueue<FileStatus> _statusQueue=new LinkedBlockingQueue<FileStatus>(); //下载状态数据阻塞队列
	private FileListenor _fileListenor=null;  //下载状态回调线程
	/**
	 * Public because FileDown decrements it directly in its run's finally block.
	 */
	public AtomicInteger _downStatus=new AtomicInteger(0);  //下载线程数量
	private String _host;
	private int _port;
	
	/**
	 * 构造函数
	 * @param host        服务器ip
	 * @param port        服务器端口
	 * @param fileDownEvent    回调接口,传给回调线程FileListenor
	 */	
	public FileDownMng(String host,int port,CConfig.FileDownEvent fileDownEvent)
	{
		_host=host;
		_port=port;
		
		_fileDownEvent=fileDownEvent;	
		_fileListenor=new FileListenor(this,fileDownEvent);
		_fileListenor.start();
	}
	
	public void stop() {
		_fileListenor.stopRun();
	}
	
	/**
	 * 下载pc apk文件接口,当前最大支持3个线程	
	 * @param fileId 文件id只在类中传递，没有任何作用
	 * @param pcFileName 下载的文件名
	 * @param saveFileName 下载保存到的文件名
	 * @return {@link boolean}  ：true 下载正常 false异常
	 */		
	public boolean GetFile(int fileId,String pcFileName,String saveFileName) {
		// New single-file downloads are refused while three or more are counted.
		if (_downStatus.get()>=3) { //当前下载pc文件的线程数
			return false;
		}
		_downStatus.incrementAndGet();
		FileDown fileDown=new FileDown(_host,_port,this);
		fileDown.GetFile(fileId,pcFileName,saveFileName);
		return true;
	}
	/**
	 * 	当前下载线程个数,上层函数控制下载线程个数
	 */	
	public  int getDownPcApkFileCount(){
		return _downStatus.get();
	}
	
	/**
	 * 下载原始图片，当前只提供线程下载原始图片文件，没做限定
	 * @param pngFileNames 下载的文件名列表
	 * @param saveFilePath 保存文件的路径
	 */	
	public void GetPngFile(HashMap<Integer,String> pngFileNames,String saveFilePath) {
		// Image downloads are not counted in _downStatus.
		FileDown fileDown=new FileDown(_host,_port,this);
		fileDown.GetPngFile(pngFileNames,saveFilePath);
	}
	
	/**
	 * 下载线程把状态数据放入队列，当前使用队列是阻塞队列
	 * @param fileStatus 下载的状态回调数据
	 */		
	public void PushStatus(FileStatus fileStatus) {
		try {
			_statusQueue.put(fileStatus);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 下载线程取状态数据，供回调线程调用
	 * @return 返回下载数据结构FileStatus
	 */		
	public FileStatus TakeStatus() {
		FileStatus fileStatus=null;
		try {
			fileStatus=_statusQueue.take();
		} catch (InterruptedException e) {
			// An interrupt makes this return null, which ends the listener loop.
			e.printStackTrace();
		}
		return fileStatus;
	}
	
	class FileListenor extends Thread{
		private CConfig.FileDownEvent _fileDownEvent=null;  //回调接口类
		private FileDownMng _fileDownMng=null;
		
		public FileListenor(FileDownMng fileDownMng,CConfig.FileDownEvent fileDownEvent) {
			_fileDownMng=fileDownMng;
			_fileDownEvent=fileDownEvent;
		}
		
		public void stopRun() {
			interrupt();
		}
		public void run() {  
			// interrupted() catches an interrupt that arrives during a callback; one arriving
			// during take is handled by the null check.
			while (!Thread.interrupted()) {
				FileStatus fileStatus=_fileDownMng.TakeStatus();
				if (fileStatus==null) {
					break;
				}
				_fileDownEvent.onFileStatus(fileStatus._fileId, fileStatus._status, fileStatus._value); // 回调上层,更新下载状态
			}
		}
	}
}
