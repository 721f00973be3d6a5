/*
 * Round-trips tracking messages through protocol-buffer files under target/: each test fills a
 * payload, attaches it as an extension of a BaseMessage whose type tag matches, and saves it with
 * write. The batch test then loads the file with read and prints each point's time. Parsing
 * depends on the registry filled in the constructor, since extensions absent from it are kept as
 * unknown fields and getExtension would not return the batch.
 */
import com.eposi.fms.track.FmsProto;
import com.eposi.fms.track.FmsProto.BaseMessage;
import com.eposi.fms.track.FmsProto.BaseMessage.MsgType;
import com.eposi.fms.track.FmsProto.WayPoint;
import com.eposi.fms.track.FmsProto.WayPointBatch;
import com.eposi.fms.track.FmsProto.WayPointBatch.Builder;
import com.google.protobuf.ExtensionRegistry;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class TestFmsProtocol {
	/**
	 * Each test instance has its own registry, and read passes it to mergeFrom.
	 */
	ExtensionRegistry registry = ExtensionRegistry.newInstance();
	
	public TestFmsProtocol() {
		FmsProto.registerAllExtensions(registry);
	}
	
	@Test
	public void testWayPoint() {
		final String path = "target/WayPoint.msg";
		final int datetime = 1234;
		
		WayPoint.Builder builder = WayPoint.newBuilder();
		builder.setDatetime(datetime);
		builder.setDoor(false);
		builder.setDriver("1234");
		builder.setIgnition(true);
		builder.setSpeed(90);
		builder.setVehicle("ABCD");
		builder.setDevice("ABCD");
		builder.setX(100);
		builder.setY(50);
		WayPoint wp = builder.build();
		
		BaseMessage msg = BaseMessage.newBuilder()
				.setMsgType(MsgType.WayPoint).setExtension(WayPoint.msg, wp)
				.build();
		
		write(msg, path);
	}
	
	@Test
	public void testWayPointBatch() {
		final String path = "target/WayPointBatch.msg";
		
		Builder builder = WayPointBatch.newBuilder();
		builder.setDriver("abc");
		builder.setVehicle("aaa");
		builder.setDevice("ABCD");
		builder.setAircon(false);
		builder.setDoor(false);
		// Seconds since the epoch fit an int; each point takes the next second, so 30 points span
		// 29 seconds.
		int time = (int) (System.currentTimeMillis() / 1000);
		for (int i = 0; i < 30; i++) {
			builder.addPoint(WayPointBatch.TrackPoint.newBuilder()
					.setDatetime(time++).setX(1).setY(2).setSpeed(33).build());
		}
		WayPointBatch wpb = builder.build();
		
		BaseMessage msg = BaseMessage.newBuilder()
				.setMsgType(MsgType.WayPointBatch).setExtension(WayPointBatch.msg, wpb)
				.build();
		
		write(msg, path);
		
		msg = read(path);
		wpb = msg.getExtension(WayPointBatch.msg);
		for (WayPointBatch.TrackPoint tp : wpb.getPointList()) {
			// The stored seconds are multiplied by 1000L into milliseconds, and the long literal
			// keeps the product from overflowing int.
			System.out.println(new Date(tp.getDatetime() * 1000L));
		}
	}
	
	private BaseMessage read(String path) {
		BaseMessage msg = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(path);
			byte[] bytes = IOUtils.toByteArray(fis);

			// The whole file is parsed at once from memory.
			msg = BaseMessage.newBuilder().mergeFrom(bytes, registry).build();
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				fis.close();
			} catch (Exception e) {}
		}
		return msg;
	}
	
	private void write(BaseMessage msg, String path) {
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(path);
			msg.writeTo(output);
			
		} catch (Exception e) {
			// Checked I/O exceptions are rethrown unchecked so the test fails.
			throw new RuntimeException(e);
		} finally {
			try {
				output.close();
			} catch (Exception e) {}
		}
	}
	
}
