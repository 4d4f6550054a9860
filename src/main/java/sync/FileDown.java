/*
 * Downloads files from one server over TCP in a background thread, in one of two modes fixed
 * before start. In the single-file mode, run connects and asks for the file length, then
 * preallocates the local file and splits it into blocks. Each block is fetched by a DownFile
 * thread with its own connection at its own offset, while the parent waits on a latch and compares
 * the shared byte counter with the length. In the image mode, a list of files is fetched one after
 * another over the same socket, each prefixed by a 4-byte size. Outcomes are reported to
 * FileDownMng as FileStatus objects.
 */
package sync;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
*文件下载类，提供下载方法，单个文件多线程下载
 */
class FileDown extends Thread{
	/**
	 * Also used as the socket receive buffer size, the BufferedOutputStream size and the per-read
	 * limit.
	 */
	private int BUF_SIZE=5*1024*1024; 		// 文件传输缓冲 大小 5M
	/**
	 * Read buffer for the image path only; each DownFile thread holds its own, so block threads
	 * never share one.
	 */
	private byte[] _pBuf=new byte[BUF_SIZE];
	private String 	_host;
	private int		_port;
	
	private FileDownMng _fileDownMng=null;//下载管理,接收下载状态
	/**
	 * Connection of this thread, used for the length request and for every image, and closed in
	 * run's finally block in both modes.
	 */
	private Socket _socket=new Socket();  //socket连接
	private CountDownLatch _countDownLatch=null;
	/**
	 * Bytes written by all DownFile threads together; each adds its count only after its stream
	 * ends without an exception, so a thread that failed leaves the sum short of the file size.
	 */
	private AtomicInteger _DownFileLen=new AtomicInteger(0); //计数,下载文件大小
	private int _fileId;  	//文件id号,用于上层
	private String _reqFileName;
	private String _saveFileName;
	private HashMap<Integer,String> _pngFileNames;
	private DownType _downType;
	private String _saveFilePath;
	
	/**
	 * Files of at least this size are split into five equal blocks; smaller ones into 100 MB
	 * blocks.
	 */
	private int MAX_FILE_SIZE=500*1024*1024;
	
	private enum DownType{
		dtPng,
		dtApk,
	}
	
	/**
	* 构造函数，类初始化
	* @param     host 服务器ip
	* @param     port 服务器端口
	* @param     fileDownMng 下载管理,接收下载状态
	 */
	public FileDown(String host,int port,FileDownMng fileDownMng)
	{
		// Status reporting has nowhere to go without the manager, so a null is rejected here
		// rather than on the first status push.
		if (fileDownMng == null) {
			throw new NullPointerException("fileDownMng");
		}
		_host=host;
		_port=port;	
		_fileDownMng=fileDownMng;	
	}
/**
* 启动下载线程
* @param     fileId 文件id(上层使用)
* @param     pcFileName 文件路径名
* @param     saveFileName 下载到本地手机的文件名
 */
	public void GetFile(int fileId,String pcFileName,String saveFileName)
	{
		// Fields are set before start() so the new thread sees them; a thread can start only once,
		// so call GetFile or GetPngFile once per instance.
		_fileId=fileId;
		_reqFileName=pcFileName;
		_saveFileName=saveFileName;
		_downType=DownType.dtApk;
		start();
	}
/**
* 启动下载png文件线程
* @param     pngFileNames 下载的图片文件列表
* @param     saveFilePath 下载到本地的文件路径
 */
	public void GetPngFile(HashMap<Integer,String> pngFileNames,String saveFilePath)
	{
		// The map's iteration order decides both the download order and which ids the error
		// handler in run reports.
		_pngFileNames=pngFileNames;
		_saveFilePath=saveFilePath;
		_downType=DownType.dtPng;
		start();
	}
	/**
	* 线程实现接口,下载文件
	 */
	public void run() {		
		try {
			if (_downType==DownType.dtApk) {
				if(!connect()) {
					_fileDownMng.PushStatus(new FileStatus(_fileId,CConfig.FileDownStatus.fdsFileDownError,0));
					return;
				}	
				// The length request carries offset and size 0; the server's 4-byte reply is read
				// in RespFileData2.
				if (!ReqFile(_socket, CConfig.ctReqPcFileLen, _reqFileName, 0, 0)) {
					_fileDownMng.PushStatus(new FileStatus(_fileId,CConfig.FileDownStatus.fdsFileDownError,0));
					return;
				}	
				// RespFileData2 pushes its own success or error status, so nothing is reported
				// here.
				RespFileData2();
			}else {
				if(!connect()) {
					for (int fileId : _pngFileNames.keySet()) { //每个图片文件都上报下载失败
						_fileDownMng.PushStatus(new FileStatus(fileId,CConfig.FileDownStatus.fdsFileDownError,0));
					}
					return;
				}	
				
				DownPngFiles();
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
			if (_downType==DownType.dtPng) { //读取出错:当前及其后的图片文件都上报下载失败
				boolean bFailed=false;
				// keySet of the unchanged map iterates in the same order as the entrySet walk in
				// DownPngFiles, so ids before _fileId, which were already reported, are skipped.
				// Example: order 7, 3, 9 with a failure on 3 reports 3 and 9.
				for (int fileId : _pngFileNames.keySet()) {
					bFailed=bFailed || fileId==_fileId;
					if (bFailed) {
						_fileDownMng.PushStatus(new FileStatus(fileId,CConfig.FileDownStatus.fdsFileDownError,0));
					}
				}
			}
		}finally {//释放连接
			// Only the single-file mode was counted by FileDownMng.GetFile, so only it gives its
			// slot back here.
			if (_downType==DownType.dtApk) {
				_fileDownMng._downStatus.decrementAndGet();
			}
			try {
				_socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	* 连接服务器
	* @return {@link boolean}	返回类型,连接成功/失败
	 */	
	private boolean connect() {
		boolean  bOk=true;
		SocketAddress addr=new InetSocketAddress(_host,_port);
		try {
			// Reads block at most 20 s and connecting at most 10 s; a timeout surfaces as an
			// IOException.
			_socket.setSoTimeout(20000);
			_socket.connect(addr,10*1000);
			_socket.setReceiveBufferSize(BUF_SIZE);
			// Any IOException during setup yields false instead of propagating.
			bOk=_socket.isConnected();
		} catch (IOException e) {
			e.printStackTrace();
			bOk=false;
		}
		return bOk;
	}
	/**
	* 请求下载文件
	* @param     sockFd socket
	* @param     reqId 请求文件命令字
	* @param     fileName 文件名
	* @param     filePos 文件起始位置
	* @param     fileBlockSize 文件块大小	
	* @return {@link boolean}	返回类型,请求成功/失败
	 */	
	private boolean ReqFile(Socket sockFd,short reqId,String fileName,int filePos,int fileBlockSize
			) throws UnsupportedEncodingException {
		// The name is encoded as GB2312 and packed into the fixed-size request built by
		// ReqPackHead.GetReqDownFile.
		byte[] buf=fileName.getBytes("GB2312");
		ByteBuffer bBuffer=ByteBuffer.wrap(buf);
		byte[] wBuf=ReqPackHead.GetReqDownFile(reqId, buf, bBuffer.limit(), filePos, fileBlockSize);
		boolean rc=true;
		try {
			sockFd.getOutputStream().write(wBuf);
		} catch (IOException e) {
			e.printStackTrace();
			// Only a failed socket write returns false; an encoding exception propagates to the
			// caller.
			rc=false;
		}
		return rc;
	}
	/**
	* 下载文件到手机
	 */
	private void DownPngFiles() throws IOException {
    	Set<Map.Entry<Integer,String>> set=_pngFileNames.entrySet();
    	Iterator<Map.Entry<Integer, String>> it=set.iterator();
    	
    	while(it.hasNext()) {
    		Map.Entry<Integer, String> entry=it.next();  //key 文件id ,value 文件名称
    		String fileName=entry.getValue();
    		int fileId=entry.getKey();
    		_fileId=fileId;  //当前下载的图片文件,读取出错时从它开始上报失败
    		String fileFullName=_saveFilePath+fileName;
    		
	    	File file=new File(fileFullName);
	    	// A non-empty file counts as downloaded and is skipped; an empty one is deleted and
	    	// fetched again, which also covers files left empty by an earlier size-0 error.
	    	if(file.exists()) { //文件存在				
				if (file.length() > 0) {
					_fileDownMng.PushStatus(new FileStatus(fileId,CConfig.FileDownStatus.fdsFileDownSucc,0));   //文件已存在 下载成功
					continue;
				}else {			
					file.delete();          //文件不完整删除后重新下载
				}
			}else {
				try {
					file.createNewFile();
				} catch (IOException e) {
					_fileDownMng.PushStatus(new FileStatus(fileId,CConfig.FileDownStatus.fdsFileDownError,0));
					e.printStackTrace();
					continue;
				}
				
			}
	    	// All images share one stream, so each reply must be read up to its announced size
	    	// before the next request is sent.
	    	ReqFile(_socket, CConfig.ctReqPcPngFile, fileName, 0, 0);
	    	BufferedOutputStream  bufOutFile=new BufferedOutputStream(new FileOutputStream(file),BUF_SIZE);
	    	int nLen;
	    	int nFileSize=0;
	    	byte[] sizeBuf=new byte[4];
	    	if ( _socket.getInputStream(). read(sizeBuf, 0, 4)== 4) {
	    		nFileSize=CByte.GetInt(sizeBuf, 0);
				}  
			// A size of 0 also results when fewer than 4 bytes arrive for the size prefix; the
			// created file stays empty on disk.
			if (nFileSize==0) {
				bufOutFile.close();
				_fileDownMng.PushStatus(new FileStatus(fileId,CConfig.FileDownStatus.fdsFileDownError,0));
				continue;
			}
			int nTotalLen=0;
			// The loop stops once the announced size is reached, leaving the stream at the next
			// reply; if the stream ends first the totals differ and an error is reported. Example:
			// size 12000 read as 8000 then 4000 stops after the second read.
			while( (nLen=_socket.getInputStream().read(_pBuf, 0, BUF_SIZE))>0 ) {	
				bufOutFile.write(_pBuf, 0, nLen);
				nTotalLen+=nLen;
				if (nTotalLen==nFileSize) {
					break;
				}
			}
			bufOutFile.close();
			if(nTotalLen==nFileSize) {
				_fileDownMng.PushStatus(new FileStatus(fileId,CConfig.FileDownStatus.fdsFileDownSucc,0));
			}else {
				_fileDownMng.PushStatus(new FileStatus(fileId,CConfig.FileDownStatus.fdsFileDownError,0));
			}
    	}	
	}
	/**
	* 下载文件,多个线程并行执行
	 */
	private void RespFileData2() throws IOException {		
		int nFileSize=0;
		long begin=System.currentTimeMillis();
		// Opened before the size is known; it is resized and closed again before the block threads
		// open their own handles.
		RandomAccessFile acFile = new RandomAccessFile(_saveFileName, "rw");	
		try {  //解析头部
			byte[] sizeBuf=new byte[4];
			// The first 4 bytes of the reply hold the file length, decoded by CByte.GetInt.
			if (_socket.getInputStream(). read(sizeBuf, 0, 4)== 4) {  //文件大小
		      nFileSize=CByte.GetInt(sizeBuf, 0);
		      if (nFileSize<=0) {//文件大小为0文件不存在
		    	  _fileDownMng.PushStatus(new FileStatus(_fileId,CConfig.FileDownStatus.fdsFileDownError,0));
		    	  acFile.close();
				return;
			}
		      System.out.println("------RespFileData2 begin-- get fileid="+Integer.valueOf(_fileId)+","+_saveFileName+",size="+nFileSize);
		      // The size status lets the upper layer turn the later fdsFileStep byte counts into a
		      // percentage.
		      _fileDownMng.PushStatus(new FileStatus(_fileId,CConfig.FileDownStatus.fdsFileSize,nFileSize));//上报文件大小
			}  

			// Preallocating the full length lets each block thread seek to its offset and write
			// independently.
			acFile.setLength(nFileSize);//设置文件长度
			acFile.close();
			ProcMultThDownFile(_reqFileName, _saveFileName,_fileId,nFileSize);    //单个文件多个线程并发下载		
			// Every DownFile counts down in its finally block, so this returns even when some
			// blocks fail.
			_countDownLatch.await();  //主线程等待多个子线程下载完成
		} catch (InterruptedException e) {
			e.printStackTrace();
		}finally {
			int nTotalLen=_DownFileLen.get();
			// Success needs the shared counter to match the announced length exactly; any
			// shortfall deletes the partial file. This block also runs after the early return for
			// a size of 0 or less.
			if(nTotalLen>0 && nTotalLen==nFileSize) {
				_fileDownMng.PushStatus(new FileStatus(_fileId,CConfig.FileDownStatus.fdsFileDownSucc,0));
			}else {
				File file=new File(_saveFileName);
				if(file.exists()) {
					file.delete();     //文件下载不完整删除文件
				}
				_fileDownMng.PushStatus(new FileStatus(_fileId,CConfig.FileDownStatus.fdsFileDownError,0));
			}
			long end=System.currentTimeMillis();
			// Example: 50 MB in 10 s gives fTime 10.0 and a speed of 5120 KB.
			float fTime=(end-begin)/1000.0f; //下载时间(s)
			System.out.println("------RespFileData2 get fileid="+Integer.valueOf(_fileId)+" time ="+Float.valueOf(fTime).toString()+" speed (KB)="+Float.valueOf(nTotalLen/fTime/1024).toString());
		}
		
	}
	/**
	* 多线程下载文件实现,启动多个下载子线程,每个子线程完成不同块数据下载
	* @param     reqFileName 请求下载的文件名
	* @param     saveFileName 下载到本地手机的文件名
	* @param     fileId 文件id
	* @param     fileLen 文件大小
	 */
	private void ProcMultThDownFile(String reqFileName, String saveFileName, int fileId, int fileLen) {
		ArrayList<Integer> arrFileBlock=new ArrayList<Integer>(20);
		int nBlockSize;
		int nLeaveBlockSize=10*1024*1024;
		int nThNumber,nSize,i;
	
		// Below 500 MB the file is cut into 100 MB blocks, and the remainder either becomes its
		// own block (over 10 MB) or is merged into the last one. Example: 250 MB gives 100, 100,
		// 50 MB; 205 MB gives 100, 105 MB; 8 MB gives a single 8 MB block.
		if(fileLen<MAX_FILE_SIZE) {
			nBlockSize=100*1024*1024;
			nThNumber=fileLen/nBlockSize;
			nSize=fileLen-nThNumber*nBlockSize;
			if(nSize>nLeaveBlockSize) {  //剩余字节大于10M 单独作为最后一个块
				for(i=0;i<nThNumber;i++) {			
					arrFileBlock.add(Integer.valueOf(nBlockSize));			
				}
				arrFileBlock.add(Integer.valueOf(nSize));
			}else {	//剩余字节不大于10M,合并到最后一个块				
				for(i=0;i<(nThNumber-1);i++) {			
					arrFileBlock.add(Integer.valueOf(nBlockSize));			
				}
				arrFileBlock.add(nThNumber>0?(nBlockSize+nSize):nSize);			               
			}	
		}else {//文件不小于500M 平均分成5块并发下载
			// Example: a length of 524288003 bytes gives five blocks of 104857600 and a sixth
			// block of 3 bytes.
			nThNumber=5;
			nBlockSize=fileLen/nThNumber;
			nSize=fileLen-nBlockSize*nThNumber;
			for(i=0;i<nThNumber;i++) {			
				arrFileBlock.add(Integer.valueOf(nBlockSize));			
			}
			if (nSize>0) {
				arrFileBlock.add(Integer.valueOf(nSize)); //最后一个特殊处理
			}
		}		
			                
		// The latch must exist before the first thread starts, because each DownFile starts itself
		// in its constructor and counts down when done.
		_countDownLatch=new CountDownLatch(arrFileBlock.size());
		for(i=0;i<arrFileBlock.size();i++) {			
			// Offsets are i*nBlockSize even for a merged or remainder block, which holds because
			// every earlier block is exactly nBlockSize long.
			new DownFile(reqFileName, saveFileName,fileId,i*nBlockSize,arrFileBlock.get(i).intValue(),fileLen);			
		}		
	}
	
	/**
	* 单个线程下载文件实现
	 */
	class DownFile extends Thread{
		/**
		 * Size thresholds used only by GetStepLen.
		 */
		private final int _SIZE_50M=50*1024*1024;
		private final int _SIZE_100M=100*1024*1024;
		private final int _SIZE_200M=200*1024*1024;
		private final int _SIZE_300M=300*1024*1024;
		private final int _SIZE_400M=400*1024*1024;
		
		private int _fileLen;
		private int _stepLen;  //写文件数据多少 通知主线程一次 
		private int _fileId;
		private String _reqFileName;
		private String _saveFileName;
		private int _filePos;
		private int _fileBlockSize;
		
		private Socket _socketMult;
		/**
		 * Private read buffer, so concurrent block threads never write into the same array.
		 */
		private byte[] _bBuf=new byte[BUF_SIZE];
		
		public DownFile(String reqFileName,String saveFileName,int fileId,int filePos,int fileBlockSize,int fileLen)
		{	
			_fileLen= fileLen;			
			_stepLen=GetStepLen(fileLen);
			_fileId=fileId;
			_reqFileName=reqFileName;
			_saveFileName=saveFileName;
			_filePos=filePos;
			_fileBlockSize=fileBlockSize;	
			// The thread starts from the constructor, so every field above must be assigned first.
			start();			
		}
		/**
		* 子线程连接服务器,每个下载线程独立连接,连接成功后进行下载
		 */
		private boolean Connect() {
			boolean  bOk=true;
			SocketAddress addr=new InetSocketAddress(_host,_port);
			try {
				// A fresh socket per block thread lets blocks download in parallel over separate
				// connections.
				_socketMult=new Socket();
				_socketMult.setSoTimeout(20000);
				_socketMult.connect(addr,10*1000);
				_socketMult.setReceiveBufferSize(BUF_SIZE);
				bOk=_socketMult.isConnected();
			} catch (IOException e) {
				e.printStackTrace();
				bOk=false;
			}
			return bOk;
		}
		
		
		/**
		 * 文件下载业务逻辑处理,不断的从服务器获取文件数据,保存到本地,超过一定数量通知主线程上报下载百分比
		 */	
		private void GetFileData() throws IOException {
				RandomAccessFile  downFile=new  RandomAccessFile(_saveFileName, "rw");
				// Writing starts at this block's offset in the preallocated file.
				downFile.seek(_filePos);
				// The request names the offset and length, so the server sends only this block;
				// the loop then reads until the server ends the stream.
				ReqFile(_socketMult, CConfig.ctReqPcDownFile,_reqFileName,_filePos,_fileBlockSize);
				int nLen=0;
				int nPush=0,nPos=0,nBlockLen=0;				
				// A stall longer than the 20 s read timeout throws, the count below is never
				// added, and the parent sees a short total and deletes the file.
				while( (nLen=_socketMult.getInputStream().read(_bBuf, 0, BUF_SIZE))>0 ) {  //接收数据
					downFile.write(_bBuf, 0, nLen);
					nPos+=nLen;
					nBlockLen+=nLen;
					nPush++;
					// _stepLen counts reads, not bytes, so each fdsFileStep value is the bytes
					// received over the last _stepLen reads.
					if(nPush==_stepLen) {
						_fileDownMng.PushStatus(new FileStatus(_fileId,CConfig.FileDownStatus.fdsFileStep,nBlockLen));//每写文件数据多少 通知主线程一次 
						nPush=0;
						nBlockLen=0;
					}										
				}
				downFile.close();
				if (nBlockLen>0) {
					_fileDownMng.PushStatus(new FileStatus(_fileId,CConfig.FileDownStatus.fdsFileStep,nBlockLen));     //上报最后一个块可能不足一个步长	
				}
				// Added only after a clean end of stream; concurrent threads update it through the
				// atomic counter.
				_DownFileLen.addAndGet(nPos);   //计数总下载字节数				
		}
		
		/**
		 * 多线程下载文件,每个线程负责下载文件的部分数据
		 */	
		public void run() {	
			try {
					// A failed connection skips the download but still counts down, so the
					// parent's total falls short.
					if(this.Connect()) {
						GetFileData();
					}
			} catch (IOException e) {
				e.printStackTrace();
			}finally {
				try {
					_socketMult.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				_countDownLatch.countDown();   //通知主线程本线程完成
			}
			
		}
		
		/**
		 * 根据文件大小计算上报下载进度的步长,文件越大上报频率越低
		 * @return {@link int}	步长(读取次数)
		 */	
		private int GetStepLen(int fileLen) {
			// Example: a 150 MB file reports every 500 reads; a 450 MB file every 1200.
			return (fileLen<_SIZE_50M)?100:(fileLen<_SIZE_100M?200:(fileLen<_SIZE_200M?500:
				(fileLen<_SIZE_300M?700:(fileLen<_SIZE_400M?1000:1200))));
		}
	}
}
