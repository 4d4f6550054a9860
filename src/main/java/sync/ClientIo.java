/*
 * Runs a non-blocking TCP client to the PC side on its own thread: connect() starts a
 * ClientIoThread, which opens the channel through initClient and then calls listen repeatedly
 * until it returns false or the thread is interrupted. The public request methods, which may run
 * on other threads, only put numeric commands (100 list request, 105 app-list upload, 108
 * heartbeat) into _queueCmd, and write() takes them off when the socket is writable. read()
 * gathers incoming bytes in a per-channel buffer kept in _mapChannel, cuts them into packets by
 * header and hands game lists to the ClientIoEvent. Connection state lives in _connStatus, and
 * each change is also reported through onConnect.
 */
package sync;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/*
收发网络数据：命令处理
*/

class ClientIo {
	/**
	 * Static, so it is shared by every ClientIo instance; here it only guards the replacement of
	 * _appInfoList in UpAndrGameInfoList.
	 */
	private static Lock 			locker = new ReentrantLock();
	/**
	 * Size of _readBuf and the starting size of each channel's gathering buffer; read() grows the
	 * latter when a read does not fit.
	 */
	private int						BUF_SIZE	= 10240;		// 读取缓存

	private Selector 				_selector = null;			// 选择器
	private SocketChannel 			_channel = null;				// 通道管理
	private CConfig.ClientIoEvent 	_clientIoEvent = null;		// 状态消息响应
	private ClientIoThread 			_clientIoThread = null;		// 线程对象
	private CQueue 					_queueCmd = new CQueue();		// 需要发送的命令队列
	/**
	 * Holds the bytes received but not yet parsed for each channel; when a connect completes, the
	 * entry is replaced by a fresh buffer so leftovers from an earlier connection are not parsed.
	 */
	private Map<SocketChannel, ByteBuffer> _mapChannel = new HashMap<SocketChannel, ByteBuffer>( );//通道对应的缓存

	private ByteBuffer 				_readBuf = ByteBuffer.allocate(BUF_SIZE);//读取缓存
	private ArrayList<CConfig.AppInfo> _appInfoList = new ArrayList<CConfig.AppInfo>(200);				// 安装文件列表
	/**
	 * Used as the socket send buffer size and, halved, as the block size for the app-list upload
	 * in write(): 2 MB gives blocks of 1,048,576 bytes.
	 */
	private int						SEND_BUFFER_SIZE	= 1024*1024*2;//发送越大，发送的次数越少

	/**
	 * Set by disConnect before it closes anything, so the errors listen then meets are not
	 * reported as connErr; connect resets it.
	 */
	private boolean					_bDiscon = false;//是否调用断开的方法
	/**
	 * Atomic because the I/O thread updates it while callers read it through getConnStatus; it
	 * holds ConnStatus values.
	 */
	private AtomicInteger      		_connStatus = new AtomicInteger(CConfig.ConnStatus.noConn.value());  //连接状态
	private String 	_host;
    private int 	_port;
    private int  	_selWaitMs;

	public ClientIo(final String host, final int port, final int selWaitMs) {
		try {
			_selector = Selector.open();//建立通道管理器
		} catch (IOException e) {
			e.printStackTrace();
		}
		_host = host;
		_port = port;
		_selWaitMs = selWaitMs;
	}
	////设置事件
	public void SetClientIoEvent(final CConfig.ClientIoEvent ioEvent) {
		_clientIoEvent = ioEvent;
	}
	//连接
	public void connect( ) {

		try {
			// Without an event object the connection is not started, since every state change is
			// reported through it.
			if ( _clientIoEvent == null )
				throw new Exception("clientIoEvent =null");
			// disConnect() closed the selector, so a new connection needs a new one.
			if ( !_selector.isOpen() )
				_selector = Selector.open();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		_bDiscon = false;
		System.out.println( "----connect");
		// The state becomes connPending before the thread starts, so ClientMng.connect sees it and
		// does not start a second connection.
		_connStatus.getAndSet( CConfig.ConnStatus.connPending.value() );
		_clientIoEvent.onConnect(CConfig.ConnStatus.connPending);//回调用于消息发送,连接中
		_clientIoThread = new ClientIoThread(this,_host,_port, _selWaitMs);//创建线程
		_clientIoThread.start();//启动线程
	}
	
	public CConfig.ConnStatus  getConnStatus( ){
		return CConfig.ConnStatus.valueOf( _connStatus.get() );
	}
	
	//断开
	public void disConnect() {
		try {
			// Needs a prior connect, which creates the thread and, through it, the channel. The
			// flag is set before closing because closing the channel and selector makes the I/O
			// thread's select or read fail, and the flag keeps those failures from being reported
			// as connErr.
			_bDiscon = true;
			_channel.close();
			_selector.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		_clientIoThread.stopRun();//线程停止
	}
	//请求获取PC端游戏列表
	public void DownPcGameInfoList() {
		// _channel is created on the I/O thread by initClient, so this needs that to have
		// happened; the command is only queued and write() sends it.
		if ( _channel.isConnected()) {
			_queueCmd.add(100);//加入队列
		}
	}
	//上传Android端安装包
	public void UpAndrGameInfoList(final ArrayList<CConfig.AppInfo> appInfoList) {
		try {
			locker.lock();				
			// An empty list is ignored and the previous one kept; a non-empty list is stored even
			// when not connected, but command 105 is queued only while the channel is connected.
			if ( appInfoList.size() == 0 )
				return;
			_appInfoList = appInfoList;
			if ( _channel != null && _channel.isConnected() ) {
				_queueCmd.add( 105 );		
				System.out.println("---UpAndrGameInfoList _queueCmd");
			}

		} finally {
			locker.unlock();
		}
	}
	public boolean isConnected( ) {
		return _channel.isConnected();
	}
	//心跳
	public void tickTime( ) {

		// Queues command 108; like the other requests it is sent by write() once the selector
		// reports the channel writable.
		if ( _channel.isConnected()) {
			_queueCmd.add( 108 );
		}
	}

	
	/**
	 * Starts a non-blocking connect registered for OP_CONNECT; completion is handled in listen. On
	 * failure the state becomes connErr and the event is told.
	 */
	private boolean initClient( String host,int port) {
		boolean ok = false;
		try {
			_channel = SocketChannel.open();
			_channel.configureBlocking(false);//设置为非阻塞

			_channel.register(_selector, SelectionKey.OP_CONNECT);//注册管理器
			
			_channel.connect( new InetSocketAddress(host , port));

			ok = true;
		} catch (IOException e) {
			e.printStackTrace();
			_connStatus.getAndSet( CConfig.ConnStatus.connErr.value() );
			_clientIoEvent.onConnect(CConfig.ConnStatus.connErr);//回调用于消息发送
		}
		return ok;
	}
	//等待连接，收发消息
	public boolean listen(int msTime) throws InterruptedException {
		boolean ok = false;

		try {

			// A return of zero, meaning no channel became ready within msTime, is handled below as
			// a lost connection.
			int nRet = _selector.select(msTime);//超时时间			
			if (nRet != 0) {
				Iterator<SelectionKey> keyIter = _selector.selectedKeys().iterator();//返回此选择器的已选择键集
				
				while (keyIter.hasNext()) {
					SelectionKey key = keyIter.next();//SELECT返回的结构
					// Selected keys stay in the set until removed, so each is removed before
					// handling to keep it from being handled again on the next select.
					keyIter.remove();

					if (key.isConnectable()) {//测试套接字 channel 是否已完成其套接字连接操作

						SocketChannel channel = (SocketChannel) key.channel();//返回创建此键的通道，通道和选择器一一对应
						try {
							System.out.println("----connOk...");
							if (channel.isConnectionPending())//测试此通道上是否正在进行连接操作
								channel.finishConnect();
							channel.socket().setReceiveBufferSize(1024 * 1024); //接收缓冲区大小
							channel.socket().setSendBufferSize( SEND_BUFFER_SIZE );//发送缓冲区大小,越大越快
							channel.configureBlocking(false);
							_mapChannel.remove( channel ) ;//删掉该通道原有的缓存
							_mapChannel.put(channel, ByteBuffer.allocate( BUF_SIZE ) );//为每个通道都单独设置缓存
							// Re-registering replaces the OP_CONNECT interest with read and write,
							// so from now on each ready key leads to read() or write().
							channel.register(_selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);//注册selector，同时设置采集方式,可读写
							_connStatus.getAndSet( CConfig.ConnStatus.connOk.value() );
							_clientIoEvent.onConnect(CConfig.ConnStatus.connOk);//回调用于消息发送
							System.out.println("----connOk");
						} catch (Exception e) {
							if ( !_bDiscon ) {
								_connStatus.getAndSet( CConfig.ConnStatus.connErr.value() );
								_clientIoEvent.onConnect(CConfig.ConnStatus.connErr);//回调用于消息发送
								_channel.close();//关闭连接
							}
							e.printStackTrace();
							return ok;
						}
					} else {
						// A key that is both readable and writable is only read in this pass; the
						// write waits for a later select.
						if (key.isReadable()) {//可读

							read(key);//读取收到的数据
						} else if (key.isWritable() ) {//可写，向下发内容

							write(key);							
						}
					}
				}
				ok = true;
			} else {
				System.out.println("------selector timout");
				// Unless disConnect is in progress, a whole wait period without any ready channel
				// is treated as a dead link: connErr is reported, the channel closed and listen
				// returns false, which ends the thread.
				if ( !_bDiscon ) {
					_connStatus.getAndSet( CConfig.ConnStatus.connErr.value() );
					_clientIoEvent.onConnect(CConfig.ConnStatus.connErr);
					_channel.close();
					_channel.socket().close();
				}
			}
		} catch (ClosedChannelException e) {
			// This handler must come before the IOException one because ClosedChannelException is
			// a subclass of it; the channel is already closed here, so only the state is reported.
			if ( !_bDiscon ) {
				_connStatus.getAndSet( CConfig.ConnStatus.connErr.value() );
				_clientIoEvent.onConnect(CConfig.ConnStatus.connErr);
			}
			e.printStackTrace();
		} catch (IOException e) {
			// A read or write error, e.g. the PC reset the connection: reported as connErr and the
			// channel closed, as listen() returns false and the thread ends.
			if ( !_bDiscon ) {
				_connStatus.getAndSet( CConfig.ConnStatus.connErr.value() );
				_clientIoEvent.onConnect(CConfig.ConnStatus.connErr);
				try {
					_channel.close();
				} catch (IOException eClose) {
					eClose.printStackTrace();
				}
			}
			e.printStackTrace();
		} catch (Exception e) {
			// Any other exception, including an InterruptedException from the sleep in write(), is
			// only printed; listen still returns false and the thread stops.
			e.printStackTrace( );
		}
		// True only when at least one ready key was handled without an exception.
		return ok;
	}
	//读取收到的数据，处理pc端游戏列表
	private void read(SelectionKey key) throws IOException, InterruptedException {
		// Works in two phases: it first drains the channel into the per-channel buffer through
		// _readBuf, then cuts complete packets from the start of that buffer. When it returns with
		// data kept, the buffer's position sits after the kept bytes so the next call appends to
		// them.
		SocketChannel channel = (SocketChannel) key.channel();

		ByteBuffer buffer = _mapChannel.get(channel);//获取此通道的缓存
		while ( true ) {
			((Buffer) _readBuf).clear();//buffer 标记状态__write
			// Non-blocking read: 0 means nothing more is available right now, -1 that the peer
			// closed its side.
			int len = channel.read( _readBuf );//读数据
			System.out.println("---------read len="+String.valueOf(len) );
			if ( len == 0) {
				break;	//数据读入完成，退出本次循环		
			}else if ( len == -1 ) {//如果通道中的输入以结束
				// Bytes already gathered are still parsed below after the close.
				channel.close();//自动关闭						
				break;
			}else {
				((Buffer) _readBuf).flip();	// 标记状态__read
				
				//自动扩展buffer容量
				if ( buffer.limit() - buffer.position() < len ) {//如果进入buffer的空间小于channel中来的内容，扩展buffer
					// Example: capacity 10240 with 9000 bytes held leaves 1240 free; a read of
					// 5000 bytes gives a new buffer of 10240 + 10000 = 20240, into which the 9000
					// old bytes and then the 5000 new ones are copied.
					ByteBuffer newBuffer = ByteBuffer.allocate( buffer.capacity() + len*2 );
					if ( buffer.position() > 0 ) {
						((Buffer) buffer).flip();//标记状态__read
						newBuffer.put(  buffer );//原缓存的数据写入新buffer
					}
					newBuffer.put(  _readBuf );//新的数据写入新buffer
					_mapChannel.remove( channel );//删除原有的buffer
					_mapChannel.put( channel , newBuffer );//为建立新的
					buffer = newBuffer;
				}else {			
					buffer.put(  _readBuf );//填充buffer
				}
			}
		}//数据读入完成，退出本次循环	
		while( true ) {
			
			((Buffer) buffer).flip();	// 标记状态__read
			// Nothing gathered: position is reset to 0 and parsing ends.
			if ( buffer.limit() <= 0 ) {
				((Buffer) buffer).position( 0 );
				return;
			}
			byte[] 		pBuf = buffer.array();//返回此buffer中的字节数组
			
			int         pos =  findRespHead( pBuf , buffer.limit()  );//在pBuf内查找消息头
			// Bytes before the header are dropped by moving the rest to the start; when
			// findRespHead finds no header it returns the length, so everything is dropped and the
			// limit becomes 0.
			if ( pos > 0 ) {
				((Buffer) buffer).position( pos );
				buffer.compact();
				((Buffer) buffer).flip();	// 标记状态__read
				pBuf = buffer.array();//返回此buffer中的字节数组
			}
			System.out.println("---buffer size="+String.valueOf( buffer.limit()  ));
			if ( buffer.limit()	< CConfig.RespHeadSize ) {//不足转发单元，保留数据等待后续读取
				((Buffer) buffer).position( buffer.limit() );
				return;
			}
			STRU_RespHead respHead = CRespPackHead.GetRespPackHead(pBuf, 0);
			if ( respHead == null ) {
				System.out.println("---------ClientIo respHead=null error");
				((Buffer) buffer).position( buffer.limit() );
				return;
			}
			// _nHeadLen is used as the whole packet length: if the packet is not fully gathered
			// yet, its bytes are kept and parsing resumes after more data arrives.
			if ( respHead._nHeadLen > buffer.limit() ) {
				System.out.println("----------ClientIo respHead size error");
				((Buffer) buffer).position( buffer.limit() );
				return;
			}
			if ( CByte.IsByteArray( pBuf, respHead._nHeadLen-4, CConfig.endFlag, CConfig.FLAG_LEN) != true ) {
				((Buffer) buffer).position( respHead._nHeadLen );
			}
			//只处理命令，文件交给异步处理
			if ( respHead._nFuncId == CConfig.ctRespPcGameList) {
				// Parsed from offset 0 of the backing array, which holds the packet start because
				// the buffer was compacted to the header above.
				ArrayList<STRU_PC_GameInfo> gameInfoList = CRespPackHead.GetRespPcGameList(pBuf, 0);
				_clientIoEvent.onRcvPcGameInfo( gameInfoList );
				((Buffer) buffer).position( respHead._nHeadLen );
				String msg = "----------ClientIo read, pos="
						+ buffer.position() +" capacity="+buffer.capacity() +" limit= " + buffer.limit()
						+ " pack len=" + respHead._nHeadLen;				
				System.out.println( msg );
			} else {
				((Buffer) buffer).position( respHead._nHeadLen );//其他命令（如心跳应答）不处理，跳过
			}
			// Bytes after this packet are moved to the start and the loop parses them as the next
			// packet; when the packet used the data exactly, the buffer is cleared for the next
			// read.
			if ( buffer.hasRemaining( ) ) {				//剩余数据
				buffer.compact( ) ;//将剩余数据移到buffer开头
			}else {
				break;
			}
		}
		((Buffer) buffer).clear();//清空后将position，mark=0         limit=capacity
	}//read

	//写入安装文件信息，分批次写入
	private void write(SelectionKey key) throws IOException, InterruptedException {
		SocketChannel channel = (SocketChannel) key.channel();

		// At most one queued command is handled per writable event; 0 means nothing is waiting.
		int	nCmd = _queueCmd.take() ;	//获取命令，并修改命令的队列

		if ( nCmd != 0 ) {
			switch ( nCmd ) {
			case 100:
				// 请求PC端游戏列表
				byte[] bBuf	= ReqPackHead.GetReqCmdPack( CConfig.ctReqPcGameList );
				ByteBuffer outBuffer = ByteBuffer.wrap(bBuf);	//将字节数组包裹到缓冲区
				channel.write(outBuffer);
				break;
			case 105:
				int	nCount = _appInfoList.size();  //需要上传安装文件的个数
				if ( _appInfoList.size() == 0 )    //获取安装文件信息结束，无有效安装文件信息
				{
					System.out.println( "----CConfig.ctUpAndrGameList err,size=0");
					break;
				}
				System.out.println( "---ctUpAndrGameList--1");
				// The whole list, entries 0 up to nCount, is turned into one byte array and then
				// sent in blocks.
				ByteData pByteData = ReqPackHead.GetReqUpFileInfo (_appInfoList, 0, nCount); //根据安装文件信息结构体，生成要发送的字节数组
				if( pByteData.data != null){  //判断字节数组生成正确
					
					int			nLen = SEND_BUFFER_SIZE;
					int			nBlockSize = nLen/2;
					int 		nLeaveSize;									//剩余数据块大小
					// Example: 2,500,000 bytes with 1,048,576-byte blocks gives 2 full blocks and
					// a remainder of 402,848 bytes, sent after the loop.
					int			nBlockCount = pByteData.size /nBlockSize;	//完整数据块数量
					//循环发送buffer大小的安装信息
					for( int i=0; i<nBlockCount; i++ ){      
						ByteBuffer upBuffer = ByteBuffer.wrap(pByteData.data, i*nBlockSize, nBlockSize);
						while ( upBuffer.hasRemaining() )	//非阻塞写可能只写出一部分
							channel.write(upBuffer);
						// The pause runs on the I/O thread, so nothing is read while an upload is
						// in progress.
						Thread.sleep( 100 );
					}
					nLeaveSize	= pByteData.size - (nBlockCount*nBlockSize);
					//完整数据块发送完成，发送末尾数据
					if( nLeaveSize > 0){
							ByteBuffer upBuffer = ByteBuffer.wrap(pByteData.data, nBlockCount*nBlockSize, nLeaveSize); //发送多余的安装文件信息
							while ( upBuffer.hasRemaining() )
								channel.write(upBuffer);
					}
					System.out.println( "---ctUpAndrGameList--2");

				}
				break;
			case 108:
				// 发送心跳命令
				byte[] bBufTick	= ReqPackHead.GetReqCmdPack( CConfig.ctTickTime );
				ByteBuffer tickBuffer = ByteBuffer.wrap(bBufTick);	//将字节数组包裹到缓冲区	
				channel.write(tickBuffer);//发送心跳数据
				System.out.println( "---------tickTime");				
				break;
			default:
				break;
			}
		}
	}//write
	
	//查找消息头
	private int findRespHead( byte[] bBuf, int len ) {
		// Returns the index of the first full four-byte match of CConfig.headFlag, e.g. 12 when
		// the flag starts at byte 12. Without a full match, the last headFlag[0] byte within the
		// final four bytes is returned, so a header split across reads is kept; otherwise len is
		// returned and the caller drops everything.
		int	nRet = 0;
		boolean	bFind = false;
		int	nOk;
		for (int j,i=0; i<len; i++) {
			
			nOk = 0;
			if ( bBuf[i] == CConfig.headFlag[0]) {					
				nOk++;

				for (j=1;j<4; j++) {
					int k = i+j;
					// A match that would run past len stops short of 4, leaving such a tail to the
					// check after the loop.
					if ( k < len ) {
						if ( bBuf[i+j] == CConfig.headFlag[j])
							nOk++;
						else
							break;
					} else {
						break;
					}
				}
				if ( nOk == 4 ) {
					nRet = i;
					bFind = true;
					break;
				}
			}
		}
		
		if ( !bFind ) {
			//末尾可能是不完整的消息头
			for (int i= Math.max(0, len-4); i<len; i++) {
				if ( bBuf[i] == CConfig.headFlag[0]) {					
					bFind = true;
					nRet = i;
				}
			}
		}
		if ( !bFind )
			nRet = len;

		return nRet;
	}//findRespHead
	//线程
	class ClientIoThread extends Thread {
		
		/**
		 * Runs one connection's loop: initClient once, then listen until it returns false or the
		 * thread is interrupted.
		 */
		private ClientIo		_clientIoObj = null;
		private boolean			_stop 	= false;
		private String 			_host;
		private int				_port;
		private int  			_waitTime;
		
		public ClientIoThread(ClientIo clientIo, final String host, final int port, final int selWaitMs) {
			_clientIoObj = clientIo;
			_host = host;
			_port = port;
			_waitTime = selWaitMs;
			System.out.print( "----ClientIoThread" );
		}
		@Override
		public void run() {
			try {
				System.out.println("----initClient begin");
				_clientIoObj.initClient( _host,_port);
				System.out.println("----initClient " + _host+",port="+_port );
				// The interrupt from stopRun ends the loop at this check; an interrupt also makes
				// a blocked select return at once.
				while (!Thread.currentThread().isInterrupted()) {

					if ( _clientIoObj.listen( _waitTime ) != true ) {
						break;
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		public void stopRun() {
        	_stop = true;
        	interrupt();
        }
	}
}
