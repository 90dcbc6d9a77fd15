/*
 * Implements the GlobalPlatform SecureChannel interface by passing each call to the object
 * returned by getSIO(), inside a block synchronized on CLASSIC_APPLET_CONTAINER_MUTEX, so calls
 * through this proxy run one at a time on that shared lock. APDU and byte-array arguments first
 * pass through processParam, and the result goes to the target, while offsets and lengths pass
 * unchanged. Checked exceptions from that step become RuntimeException with a fixed message. The
 * class keeps no fields; each call fetches its target through getSIO().
 */
package galtatra.etp.rkl.kis.applet.proxy;

import javacard.framework.APDU;

import javacardx.framework.ClassicSIOProxy;

import org.globalplatform.SecureChannel;

/**
 * Forwards every SecureChannel call to the underlying shareable object,
 * holding the classic applet container mutex for the duration of the call.
 */
public class Proxy1 extends ClassicSIOProxy implements SecureChannel
{
  @Override
  public short processSecurity(APDU apdu)
  {
    // The try is needed for processParam, since resetSecurity calls getSIO() without one and
    // compiles, so getSIO() declares neither checked exception.
    try
    {
      synchronized (CLASSIC_APPLET_CONTAINER_MUTEX) {
        // The cast requires the SIO to implement SecureChannel, otherwise a ClassCastException
        // escapes; the target's short result is returned as is.
        return ((SecureChannel)getSIO())
                .processSecurity((APDU)processParam(apdu));
      }
    } catch (ClassNotFoundException e) {
      // The original exception is not attached as a cause, so only this message tells the two
      // failures apart.
      throw new RuntimeException("SIO Synchronization Proxy Error: Class Not Found");
    }
    catch (InstantiationException e) {
      throw new RuntimeException("SIO Synchronization Proxy Error: Instantiation Exception");
    }
  }

  /**
   * Offset and length are not checked here; any range checks rest with the target.
   */
  @Override
  public short wrap(byte[] buffer, short offset, short length)
  {
    try
    {
      synchronized (CLASSIC_APPLET_CONTAINER_MUTEX) {
        return ((SecureChannel)getSIO())
                .wrap((byte[])processParam(buffer), offset, length);
      }
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("SIO Synchronization Proxy Error: Class Not Found");
    }
    catch (InstantiationException e) {
      throw new RuntimeException("SIO Synchronization Proxy Error: Instantiation Exception");
    }
  }

  @Override
  public short unwrap(byte[] buffer, short offset, short length)
  {
    try
    {
      synchronized (CLASSIC_APPLET_CONTAINER_MUTEX) {
        return ((SecureChannel)getSIO())
                .unwrap((byte[])processParam(buffer), offset, length);
      }
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("SIO Synchronization Proxy Error: Class Not Found");
    }
    catch (InstantiationException e) {
      throw new RuntimeException("SIO Synchronization Proxy Error: Instantiation Exception");
    }
  }

  @Override
  public short decryptData(byte[] buffer, short offset, short length)
  {
    try
    {
      synchronized (CLASSIC_APPLET_CONTAINER_MUTEX) {
        return ((SecureChannel)getSIO())
                .decryptData((byte[])processParam(buffer), offset, length);
      }
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("SIO Synchronization Proxy Error: Class Not Found");
    }
    catch (InstantiationException e) {
      throw new RuntimeException("SIO Synchronization Proxy Error: Instantiation Exception");
    }
  }

  @Override
  public short encryptData(byte[] buffer, short offset, short length)
  {
    try
    {
      synchronized (CLASSIC_APPLET_CONTAINER_MUTEX) {
        return ((SecureChannel)getSIO())
                .encryptData((byte[])processParam(buffer), offset, length);
      }
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("SIO Synchronization Proxy Error: Class Not Found");
    }
    catch (InstantiationException e) {
      throw new RuntimeException("SIO Synchronization Proxy Error: Instantiation Exception");
    }
  }

  @Override
  public void resetSecurity()
  {
    // No try block is needed because only getSIO() and resetSecurity() are called, with no
    // parameter to convert.
    synchronized (CLASSIC_APPLET_CONTAINER_MUTEX) {
      ((SecureChannel)getSIO()).resetSecurity();
    }
  }

  @Override
  public byte getSecurityLevel()
  {
    synchronized (CLASSIC_APPLET_CONTAINER_MUTEX) {
      return ((SecureChannel)getSIO()).getSecurityLevel();
    }
  }
}
