/*
 * Static little-endian helpers that write values and byte runs into a caller's buffer and read
 * them back. Each Put method returns the index just past its write, so calls chain; the Get
 * methods do not advance, so callers add the field width themselves. Callers must leave room, as
 * an index past the array end throws.
 */
package sync;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

class CByte
{
  public static int PutByte(byte[] bBuf,int i,byte cValue)
  {
   bBuf[i] = cValue;
   i +=1;
   return i;
  }

  /**
   * Low byte first: 0x1234 stores 0x34 then 0x12 and returns i+2.
   */
  public static int PutShort(byte[] bBuf,int i,short nValue)
  {
     byte cData_1 = (byte) (nValue  & 0xFF);//取S_IN_PACK的低八位
     byte cData_2 = (byte) ((nValue >> 8) & 0xFF);//取S_IN_PACK的高八位

     bBuf[i] = cData_1;
     i +=1;

     bBuf[i] = cData_2;
     i +=1;     

     return i;
  }

  public static int PutInt(byte[] bBuf,int i,int nValue)
  {
   byte cData_1 = (byte) (nValue & 0xFF);//取INT_IN_PACK的低八位
   byte cData_2 = (byte) (nValue  >> 8 & 0xFF);//取INT_IN_PACK的次低八位
   byte cData_3 = (byte) (nValue  >> 16 & 0xFF);//取INT_IN_PACK的次高八位
   byte cData_4 = (byte) (nValue  >> 24 & 0xFF);//取INT_IN_PACK的高八位

   bBuf[i]	= cData_1;
   i +=1;
   
   bBuf[i] = cData_2;
   i +=1;

   bBuf[i] = cData_3;
   i +=1;

   bBuf[i] = cData_4;
   i +=1;

   return i;
  }

  /**
   * Keeps only each char's low 8 bits, which suits ASCII markers such as the packet flags.
   */
  public static int PutChar(byte[] bBuf,int i,char[] cBuf,int nBufSize)
  {
    for(int j=0;j<nBufSize;j++) {
       bBuf[j + i] = (byte)cBuf[j];
    }

    i += nBufSize;
    return i;
  }

  public static int PutByteArray(byte[] bBuf,int i,byte[] cBuf,int nBufSize)
  {
    for(int j=0;j<nBufSize;j++) {
       bBuf[j + i] = cBuf[j];
    }

    i += nBufSize;
    return i;
  }

  public static short GetShort(byte[] bBuf,int i)
  {
     int c1,c2;
     c1 = bBuf[i++] & 0xFF; //取低8位
     // The byte is sign-extended before shifting; the 0xFFFF mask drops those extra bits, so bytes
     // 0x34,0x12 give 0x1234.
     c2 = bBuf[i++] << 8 & 0xFFFF; //取高8位
     return (short) (c1 | c2);  
  }
  
  public static int GetInt(byte[] bBuf,int i)
  {
     int c1,c2,c3,c4;
     c1 = bBuf[i++] & 0xFF;
     c2 = bBuf[i++] << 8 & 0xFFFF;
     c3 = bBuf[i++] << 16 & 0xFFFFFF;
     c4 = bBuf[i++] << 24 & 0xFFFFFFFF;
     return  c1 | c2 | c3 | c4;  
  }

  public static ByteBuffer GetSubByte(byte[] bBuf,int i,int nStrSize)
  {
    ByteBuffer bBuffer = ByteBuffer.allocate(nStrSize);

    // Copies until a zero byte or nStrSize bytes; the buffer's position is then the text length,
    // e.g. 2 for "ab" followed by a 0.
    for(int j=i;(j<(nStrSize+i))&&(bBuf[j] !=0);j++) {
     	   bBuffer.put(bBuf[j]);
       }

    return bBuffer;
  }

  public static String GetString(byte[] bBuf,int i,int nStrSize) throws UnsupportedEncodingException
  {
    String sValue;

    ByteBuffer bBuffer = GetSubByte(bBuf,i,nStrSize);
    sValue = new String(bBuffer.array(),0,bBuffer.position(),"GB2312");
    
    return sValue;
  }

  public static String GetUtf8String(byte[] bBuf,int i,int nStrSize) throws UnsupportedEncodingException
  {
     String sValue;

     ByteBuffer bBuffer = GetSubByte(bBuf,i,nStrSize);
     sValue = new String(bBuffer.array(),0,bBuffer.position(),"UTF-8");

     return sValue;
  }


  public static Boolean GetBoolean(byte[] bBuf,int i)
  {
	  // Only the byte 1 is true; 2 or any other value is false.
	  return (bBuf[i]==1)? true : false;
  }

  /**
   * Compares each char's low byte with the buffer; a size of 0 yields true.
   */
  public static Boolean IsByteArray(byte[] bBuf,int i,char[] chBuf,int nBufSize)
  {
   Boolean bIs=true;

    for(int j=0;j<nBufSize;j++) {
       if ((byte)chBuf[j] != bBuf[j + i]) {
         bIs= false;
         break;
       }
    }     

    return bIs;
  }

}
