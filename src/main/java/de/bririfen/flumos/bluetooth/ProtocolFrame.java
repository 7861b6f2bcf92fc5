/*
 * Builds and parses serial frames laid out as STX (2), length byte (payload size plus 2), code,
 * status, payload, checksum and ETX (3). toBytes serializes the current fields. decode fills the
 * fields from a received buffer and keeps the received checksum, which isChecksumValid compares
 * with one recomputed from those fields.
 */
package de.bririfen.flumos.bluetooth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * protocol frame implementation
 * Protocol for FLUMOS
 *
 */
public class ProtocolFrame {
	private byte status;
	private byte code;
	private byte checksum;
  private byte[] payload = null;

	public ProtocolFrame() {
		super();
		this.code = (byte) 43; // '+'
	}
	
	/**
	 * Sums every byte after STX as signed values, keeps the low 8 bits and subtracts from 255:
	 * length 2, code 43, status 0 sum to 45, giving 210, stored as byte -46.
	 */
	private byte computeChecksum(byte[] data) {
		int chksum = 0;
		for(int i=1;i<data.length;i++) {
			chksum += data[i];
		}
		byte chk = (byte) (chksum & 0xFF);
		chk = (byte)(255 - (chk));
		return chk;
	}
	
	private byte frameLength() {
		int p=0;
		if (payload!=null)
			p = payload.length;
		
		return (byte) (p + 2);
	}

  public static int indexOfLast(byte[] array, byte key) {
    int result = -1;
    
    for (int i=(array.length-1);i>=0;i--) {
      if (array[i] == key) {
        result = i;
        break;
      }
    }
    
    return result;
  }
  
  public void setPayload(byte[] bytes) {
    this.payload = bytes;
  }
  
  public byte[] getPayload() {
    return this.payload;
  }
  
	public static ProtocolFrame parse(byte[] data) {
		ProtocolFrame instance = new ProtocolFrame();
		instance.decode(data);
		return instance;
	}

	public void setStatus(byte lastStatus) {
		status = lastStatus;
	}

  public void decode(byte[] data) {
    if ((data == null) || (data.length < 4)) {
      return;
    }
    int payLen = ((data[1] & 0xFF) - 2);
    // The checksum sits at index payLen + 4, so the buffer must be longer than that, or every
    // field stays unchanged; the ETX is not checked.
    if (payLen + 4 >= data.length) {
      return;
    }
    payload = null;
    if (payLen>0) {
      payload = new byte[payLen];
      System.arraycopy(data, 4, payload, 0, payLen);
    }
    code = data[2];
    status = data[3];
    checksum = data[payLen + 4];

    if (code == (byte) 43) {
      try {
        // another frame may follow a valid frame in the same buffer:
        // parse the first frame, then decode the remaining bytes
        int stopLoc = (data[1] & 0xFF) + 4;
        if ((data.length > stopLoc) && (data[stopLoc] == 0x02)) {
          byte[] frame1 = new byte[stopLoc];
          System.arraycopy(data, 0, frame1, 0, stopLoc);
          parse(frame1);
          int copyLen = indexOfLast(data, (byte) 3) - stopLoc + 1;
          byte[] frame2 = new byte[copyLen];
          System.arraycopy(data, stopLoc, frame2, 0, copyLen);
          decode(frame2);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
	
	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		s.write(2 /*STX*/);
		s.write(frameLength());
		s.write(code);
		s.write(getStatus());
    if (payload != null)
      s.write(payload);
		s.write(computeChecksum(s.toByteArray()));
		s.write(3 /*ETX*/);
		return s.toByteArray();
	}
	
	public String payloadAsString() {
    return payload!=null?new String(this.payload, 0, this.payload.length):null;
	}

	/**
	 * Recomputes the checksum over a fresh serialization without its checksum and ETX; a frame
	 * built locally holds checksum 0.
	 */
	public boolean isChecksumValid() {
		boolean result = false;
		try {
			byte[] d = this.toBytes();
			byte[] d2 = new byte[d.length-2];
			System.arraycopy(d, 0, d2, 0, d2.length);
			byte checksum = this.computeChecksum(d2);
			result = (checksum == this.checksum);
		} catch (IOException e) {
			result = false;
		}
		return result;
	}

  public byte getCode() {
    return this.code;
  }

  public String getTextFrom(int pos) {
    String s = null;
    if ((payload!=null) && (pos < payload.length)) {
      s = new String(payload, pos, payload.length-pos);
    }

    return s;
  }

  public byte getFirstByte() {
    byte b = 0;

    if ((payload!=null) && (payload.length>0)) {
      b = payload[0];
    }

    return b;

  }

  public byte getStatus() {
    return status;
  }
}
