/*
 * Tests AudioCacheMap on its own under Robolectric. Getters must leave unknown URLs absent while
 * setters add them, the listener must hear only real status changes, and a parcel round trip must
 * keep every field of every item.
 */
package net.mivorio.dev389984.app373489;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	@Test
	public void settersAddUnknownUrlsAndTellStatusChanges() {
		AudioCacheMap map = new AudioCacheMap();
		List<String> heard = new ArrayList<String>();
		map.setListener((url, status) -> heard.add(url + " " + status));
		assertFalse(map.contains("u"));
		// Reading an unknown URL yields the default NONE, and the next check shows the read added
		// nothing.
		assertEquals(CacheStatus.NONE, map.getStatus("u"));
		assertFalse(map.contains("u"));
		map.setPath("u", "/music/u.mp3");
		assertTrue(map.contains("u"));
		// A path alone is not enough, because hasFile also needs playable.
		assertFalse(map.hasFile("u"));
		map.setPlayable("u", true);
		assertTrue(map.hasFile("u"));
		map.setProgressAndStatus("v", 50, CacheStatus.DOWNLOADING);
		// The repeated DOWNLOADING is silent, so v is heard only once although setStatus ran
		// twice.
		map.setStatus("v", CacheStatus.DOWNLOADING);
		assertEquals(List.of("v DOWNLOADING"), heard);
		assertFalse(AudioCacheMap.EMPTY.contains("u"));
	}

	@Test
	public void parcelRoundTripKeepsEveryItem() {
		AudioCacheMap map = new AudioCacheMap();
		map.setTitle("u", "Song U");
		map.setPath("u", "/music/u.mp3");
		map.setPlayable("u", true);
		map.setProgressAndStatus("u", 100, CacheStatus.DOWNLOADED);
		// v gets only a status, so its other fields travel as their defaults.
		map.setStatus("v", CacheStatus.ERROR);
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Writing leaves the position at the end, so the test rewinds before CREATOR reads.
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		CacheItem item = copy.getItem("u");
		assertEquals("Song U", item.title);
		assertEquals("/music/u.mp3", item.path);
		assertEquals(CacheStatus.DOWNLOADED, item.status);
		assertEquals(100, item.progress);
		assertTrue(item.playable);
		assertEquals(CacheStatus.ERROR, copy.getStatus("v"));
	}
}
