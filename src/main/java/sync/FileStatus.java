/*
 * Carries one download event, its file id, status kind and value, through the queue.
 */
package sync;

class FileStatus {
	public int _fileId;
	public CConfig.FileDownStatus _status;  //下载状态
	public int _value;     //状态附带的数值
	
	public FileStatus(int fileId,CConfig.FileDownStatus status,int value) {
	    _fileId=fileId;
		_status=status;
		_value=value;
	}
}
