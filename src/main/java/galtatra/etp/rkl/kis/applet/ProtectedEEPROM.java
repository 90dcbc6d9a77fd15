/*
 * Keeps persistent state bytes alongside a checksum array in which each byte is the bitwise
 * complement of the stored byte. Every read and write first runs Verify, which throws 0x6500 on
 * any mismatch. Writes update the value and its checksum in one transaction, so both change
 * together or neither does.
 */
package galtatra.etp.rkl.kis.applet;

import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;

public final class ProtectedEEPROM
{
	
  final static short AppState = 0;
  /**
   * With one byte of storage, only offset 0 is valid, and the two-byte and array accessors need a
   * larger STORAGE_SIZE.
   */
  private final static short STORAGE_SIZE = 1;
  
  private byte[] Storage;
  private byte[] CS;
  private byte[] tempCS;
  
  ProtectedEEPROM()
  {
    tempCS = JCSystem.makeTransientByteArray((short) 2, JCSystem.CLEAR_ON_DESELECT);
    tempCS[0] = 0;
    Storage = new byte[STORAGE_SIZE];
    CS = new byte[STORAGE_SIZE];
    Storage[0] = 0;
    // The initial state byte is 0 with a checksum of 0xFF, so the first Verify passes.
    SetCS((short) 0, STORAGE_SIZE);
  }
  
  private final void SetCS(short offset, short len)
  {
    Util.arrayCopyNonAtomic(tempCS, (short) 0, tempCS, (short) 1, (short) 1);
    for (short i = 0; i < len; ++i)
    {
      // For example, a stored 0x03 gets the checksum 0xFC.
      CS[(short) (offset + i)] = (byte) ~Storage[(short) (offset + i)];
    }
  }
  
  final void Verify(short offset, short len)
  {
    for (short i = 0; i < len; ++i)
    {
      if ((byte) ~Storage[(short) (offset + i)] != CS[(short) (offset + i)])
      {
        // throw fatal error
        ISOException.throwIt((short) 0x6500);
      }
    }
  }
  
  final void SetByte(short offset, byte val)
  {
    Verify(offset, (short) 1);
    // The transaction ensures an interrupted write leaves the old value and the old checksum
    // together, so Verify still passes afterwards.
    JCSystem.beginTransaction();
    Storage[offset] = val;
    SetCS(offset, (short) 1);
    JCSystem.commitTransaction();
  }
  
  final byte GetByte(short offset)
  {
    Verify(offset, (short) 1);
    return Storage[offset];
  }
  
  final void SetShort(short offset, short val)
  {
    Verify(offset, (short) 2);
    JCSystem.beginTransaction();
    Util.setShort(Storage, offset, val);
    SetCS(offset, (short) 2);
    JCSystem.commitTransaction();
  }
  
  final short GetShort(short offset)
  {
    Verify(offset, (short) 2);
    return Util.getShort(Storage, offset);
  }
  
  final void GetArray(short offset, byte[] dst, short dstOff, short len)
  {
    Verify(offset, len);
    Util.arrayCopyNonAtomic(Storage, offset, dst, dstOff, len);
  }
  
  final void SetArray(short offset, byte[] src, short srcOff, short len)
  {
    Verify(offset, len);
    JCSystem.beginTransaction();
    Util.arrayCopy(src, srcOff, Storage, offset, len);
    SetCS(offset, len);
    JCSystem.commitTransaction();
  }
}
