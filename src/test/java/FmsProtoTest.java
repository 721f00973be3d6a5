/*
 * Checks the messages written by the TestFmsProtocol jobs. Each test first runs a job, which must
 * leave its file under target/, then reads those bytes back as a BaseMessage using the job's
 * extension registry and checks the type and extension values. JUnit builds a fresh instance for
 * each test, so the jobs field is never shared between them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eposi.fms.track.FmsProto.BaseMessage;
import com.eposi.fms.track.FmsProto.BaseMessage.MsgType;
import com.eposi.fms.track.FmsProto.WayPoint;
import com.eposi.fms.track.FmsProto.WayPointBatch;
import com.google.protobuf.ExtensionRegistry;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

// Runs the jobs of TestFmsProtocol and checks the messages they write.
public class FmsProtoTest {
	TestFmsProtocol jobs = new TestFmsProtocol();
	
	private BaseMessage parse(String path, ExtensionRegistry registry) throws Exception {
		// Reads the whole file into memory; a missing file throws and fails the test.
		return BaseMessage.parseFrom(Files.readAllBytes(Paths.get(path)), registry);
	}
	
	@Test
	public void wayPointCarriesEveryValue() throws Exception {
		jobs.testWayPoint();
		BaseMessage msg = parse("target/WayPoint.msg", jobs.registry);
		assertEquals(MsgType.WayPoint, msg.getMsgType());
		WayPoint wp = msg.getExtension(WayPoint.msg);
		assertEquals(1234, wp.getDatetime());
		// The field must be set and false, not just left at its default false.
		assertTrue(wp.hasDoor() && !wp.getDoor());
		assertEquals("1234", wp.getDriver());
		assertTrue(wp.getIgnition());
		assertEquals(90, wp.getSpeed());
		assertEquals("ABCD", wp.getVehicle());
		assertEquals("ABCD", wp.getDevice());
		// A delta of 0 demands an exact match.
		assertEquals(100, wp.getX(), 0);
		assertEquals(50, wp.getY(), 0);
	}
	
	@Test
	public void wayPointBatchKeepsHeaderAndPointsAndNeedsTheRegistry() throws Exception {
		jobs.testWayPointBatch();
		final String path = "target/WayPointBatch.msg";
		// Without the registry the extension bytes stay as unknown fields, so the extension reads
		// as absent.
		assertFalse(parse(path, ExtensionRegistry.getEmptyRegistry()).hasExtension(WayPointBatch.msg));
		
		BaseMessage msg = parse(path, jobs.registry);
		assertEquals(MsgType.WayPointBatch, msg.getMsgType());
		WayPointBatch wpb = msg.getExtension(WayPointBatch.msg);
		assertEquals("abc", wpb.getDriver());
		assertEquals("aaa", wpb.getVehicle());
		assertEquals("ABCD", wpb.getDevice());
		List<WayPointBatch.TrackPoint> points = wpb.getPointList();
		assertEquals(30, points.size());
		for (int i = 1; i < points.size(); i++) {
			// Each datetime must be exactly one more than the previous, e.g. 1000, 1001, 1002.
			assertEquals(points.get(i - 1).getDatetime() + 1, points.get(i).getDatetime());
		}
	}
	
}
