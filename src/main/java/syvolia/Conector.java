/*
 * Daemon thread, started on construction, that copies bytes from in to os in chunks of up to
 * 65536, discarding them if os is null. It ends at end of stream, on IOException, or when halt is
 * seen between reads.
 */
package syvolia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Conector extends Thread {
	private OutputStream os;
	private InputStream in;
	private volatile boolean halt;
	private byte[] data = new byte[65536];
	
	public Conector(InputStream in, OutputStream os) {
		this.os = os;
		this.in = in;
		this.setDaemon(true);
		start();
	}
	@Override
	public void run() {
		while (!halt) {
			try {
				int n = in.read(data);
				if(n != -1){
					if(os != null){
						os.write(data, 0, n);
					}
				} else {
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
	}
	public void halt() {
		halt = true;
		interrupt();
	}
}
