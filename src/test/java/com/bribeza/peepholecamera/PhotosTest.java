/*
 * Checks the photo side: how settled frames become face or unique photos, how the cards show them,
 * and how the share and delete buttons act on their tags. photo() writes a 320 x 240 JPEG and adds
 * its entries to the face or unique lists, so cards can be tested without the camera. card() binds
 * a holder at a position, as the RecyclerView would. refreshes() records whether the adapter was
 * told that the data changed.
 */
package com.bribeza.peepholecamera;

import static com.bribeza.peepholecamera.MainActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

// photos, cards, share and delete
public class PhotosTest extends PhoneTest {

    static File file(String name) {
	return new File(BasePath, name);
    }

    // a saved 320 x 240 photo, with its entries in the five lists
    static void photo(String prefix, int index, phone_placement_type placement) throws IOException {
	FileOutputStream out = new FileOutputStream(file(prefix + index + ".jpg"));
	scene(0, 255).compress(Bitmap.CompressFormat.JPEG, 90, out);
	out.close();
	// The prefix picks the group of five lists, so the file name and the entries stay matched.
	boolean face = prefix.equals("face");
	(face ? faceImageIndex : uniqueImageIndex).add(index);
	(face ? faceImageTime : uniqueImageTime).add("time" + index);
	(face ? faceImageTimeMills : uniqueImageTimeMills).add(0L);
	(face ? faceImagePlacement : uniqueImagePlacement).add(placement);
	(face ? faceImageSentCloud : uniqueImageSentCloud).add(false);
    }

    static MyAdapter.ViewHolder card(int position) {
	RecyclerView.Adapter<MyAdapter.ViewHolder> adapter = TCam_RCV.getAdapter();
	// View type 1 is passed for every card; binding at the position sets the text, the picture and
	// the button tags.
	MyAdapter.ViewHolder holder = adapter.createViewHolder(TCam_RCV, 1);
	adapter.bindViewHolder(holder, position);
	return holder;
    }

    static boolean[] refreshes() {
	// An array, so the anonymous observer can set it.
	final boolean[] refreshed = {false};
	TCam_RCV.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
		@Override
		public void onChanged() {
		    refreshed[0] = true;
		}
	    });
	return refreshed;
    }

    @Test
    public void settledFramesBecomeFaceOrUniquePhotos() {
	PhoneHost.start();
	PhoneHost.surfaceChanged();
	boolean[] refreshed = refreshes();
	PhoneHost.seconds(2);
	Bitmap face = scene(60, 180), hall = scene(200, 90), night = scene(20, 40);
	// Seven frames, one per second: 0 and 1 with a face, 2 and 3 the hall, 4 to 6 the night. After
	// the last tick, frames 0 to 4 are settled.
	for (Bitmap picture : new Bitmap[] {face, face, hall, hall, night, night, night}) {
	    PhoneHost.see(picture, picture == face);
	    PhoneHost.seconds(1);
	}
	// Face frames are renamed and keep their numbers.
	assertTrue(file("face0.jpg").exists() && file("face1.jpg").exists());
	assertEquals(Arrays.asList(0, 1), faceImageIndex);
	assertEquals(Arrays.asList(false, false), faceImageSentCloud);
	assertEquals(2, faceImageTime.size());
	// the repeated hall, frame 3, is deleted; the night, frame 4, is a new scene
	assertTrue(file("unique2.jpg").exists() && file("unique4.jpg").exists());
	assertFalse(file("previewFrame3.jpg").exists() || file("unique3.jpg").exists());
	assertEquals(Arrays.asList(2, 4), uniqueImageIndex);
	assertEquals(Arrays.asList(phone_placement_type.PORTRAIT, phone_placement_type.PORTRAIT), uniqueImagePlacement);
	// the last two frames wait
	assertEquals(Arrays.asList(5, 6), previewImageIndex);
	assertTrue(file("previewFrame5.jpg").exists() && file("previewFrame6.jpg").exists());
	assertTrue(refreshed[0]);
    }

    @Test
    public void cardsShowFacesThenUniquesTurnedAndScaled() throws IOException {
	PhoneHost.start();
	photo("face", 7, phone_placement_type.PORTRAIT);
	photo("unique", 8, phone_placement_type.LANDSCAPE);
	// The header card's width sets the width of each card's picture.
	int width = TCam_TV1_O.getWidth();

	// taken and shown in portrait: a quarter turn, so the height is scaled from the width
	MyAdapter.ViewHolder face = card(1);
	assertEquals("time7", face.mTextView.getText().toString());
	assertEquals(width, face.mImageView.getDrawable().getIntrinsicWidth());
	// Example: the 320 x 240 photo turned a quarter is 240 wide and 320 high, so at width w it is
	// w * 320 / 240 high, within 1 for rounding.
	assertEquals(width * 320 / 240, face.mImageView.getLayoutParams().height, 1);

	// taken in landscape and shown in portrait: not turned
	MyAdapter.ViewHolder unique = card(2);
	assertEquals("time8", unique.mTextView.getText().toString());
	assertEquals(width, unique.mImageView.getDrawable().getIntrinsicWidth());
	// Not turned, the height is w * 240 / 320.
	assertEquals(width * 240 / 320, unique.mImageView.getLayoutParams().height);

	// At position 4, with NumShowImages at 4, the card offers the subscription instead of a photo.
	assertEquals("Buy Subscription to see more", card(4).mTextView.getText().toString());
    }

    @Test
    public void shareSendsThePhotoOrTheDefaultImage() throws IOException {
	MainActivity app = PhoneHost.start().get();
	photo("face", 7, phone_placement_type.PORTRAIT);
	// Card 1 is the face photo; its share sends the file as a JPEG stream.
	card(1).mImageButtonShare.performClick();
	Intent sent = shadowOf(app).getNextStartedActivity();
	assertEquals(Intent.ACTION_SEND, sent.getAction());
	assertEquals("image/jpeg", sent.getType());
	assertEquals(Uri.fromFile(file("face7.jpg")), sent.getParcelableExtra(Intent.EXTRA_STREAM));

	// Card 2 has no photo file here, so share sends the default image resource by its resource id.
	card(2).mImageButtonShare.performClick();
	sent = shadowOf(app).getNextStartedActivity();
	assertEquals(Uri.parse("android.resource://com.bribeza.peepholecamera/2130837593"), sent.getParcelableExtra(Intent.EXTRA_STREAM));
	assertEquals(2130837593, R.drawable.default_image);
    }

    @Test
    public void deleteRemovesTheFileAndItsEntries() throws IOException {
	PhoneHost.start();
	photo("face", 7, phone_placement_type.PORTRAIT);
	photo("unique", 8, phone_placement_type.PORTRAIT);
	boolean[] refreshed = refreshes();
	// Deleting the face card removes its file and its entries from all five face lists, and leaves
	// the unique lists alone.
	card(1).mImageButtonDelete.performClick();
	assertFalse(file("face7.jpg").exists());
	assertTrue(faceImageIndex.isEmpty() && faceImageTime.isEmpty() && faceImageTimeMills.isEmpty()
		   && faceImagePlacement.isEmpty() && faceImageSentCloud.isEmpty());
	assertEquals(Arrays.asList(8), uniqueImageIndex);
	assertTrue(refreshed[0]);
    }

    @Test
    public void badTagsAreLoggedAndKeepTheLists() throws IOException {
	MainActivity app = PhoneHost.start().get();
	photo("unique", 8, phone_placement_type.PORTRAIT);
	file("other.jpg").createNewFile();
	MyAdapter.ViewHolder card = card(1);
	// A tag naming a file that is not the card's photo: the delete is refused and logged, and the
	// lists stay as they were.
	card.mImageButtonDelete.setTag("1=other.jpg");
	card.mImageButtonDelete.performClick();
	assertTrue(log().contains("ERROR Tcam: Unexpected DeleteButton file: other.jpg"));
	assertEquals(Arrays.asList(8), uniqueImageIndex);

	// A tag that cannot be parsed starts no activity and is logged.
	card.mImageButtonShare.setTag("NULL");
	card.mImageButtonShare.performClick();
	assertNull(shadowOf(app).getNextStartedActivity());
	assertTrue(log().contains("Tcam: ShareButton Incorrect tag string: NULL"));
    }
}
