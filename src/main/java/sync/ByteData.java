/*
 * Holds a byte array with a separate count of its used bytes.
 */
package sync;

class ByteData
  {
	   public 	byte[]  data 	= null;
	   public	int		size	= 0;
  }
