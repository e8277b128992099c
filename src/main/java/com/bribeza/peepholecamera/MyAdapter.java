/*
 * Fills a RecyclerView of photo cards: the first card is a header, and the rest show stored face
 * photos, then stored unique photos, newest first, each with its caption. Cards are built from
 * parallel lists and settings shared as statics in MainActivity. Each card's Share and Delete
 * buttons carry a "position=filename" tag. The click handlers read that tag to share the image
 * file, or to delete it and drop its entries from the lists. Each image is rotated from the
 * placement saved with it to the current device placement, then scaled to the header card's width.
 */
package com.bribeza.peepholecamera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import static com.bribeza.peepholecamera.MainActivity.*;

/* Adapter to set content of the cardview on the tcam tab */
class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

    public MyAdapter() {}

    /**
     * Holds the views of one card layout. Header cards are built from a different layout, so some
     * of these fields may be null for them. onBindViewHolder never touches position 0, so those
     * fields are never read there.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CardView mCardView = null;
        public TextView mTextView = null;
        public TextView mIVTextView = null;
        public ImageView mImageView = null;
        public ImageButton mImageButtonShare = null;
        public ImageButton mImageButtonDelete = null;

        public ViewHolder(View v) {
            super(v);
            mCardView = v.findViewById(R.id.TCam_CV);
            mImageView = v.findViewById(R.id.TCam_IV);
            mIVTextView = v.findViewById(R.id.TCam_IV_TV);
            mTextView = v.findViewById(R.id.TCam_TV);
            mImageButtonShare = v.findViewById(R.id.Tcam_IBShare);
            mImageButtonDelete = v.findViewById(R.id.Tcam_IBDelete);
        }
    }

    /**
     * Position 0 is the only header card (type 0); every other position uses the photo card layout
     * (type 1).
     */
    @Override
    public int getItemViewType(int position)
    {
        if (position == 0)
            return 0;
        else
            return 1;
    }

    /**
     * Inflates the header or photo layout according to the type from getItemViewType.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v;
        // the first card is the header card
        if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_tcam_card0, parent, false);
            // Stores the header's view in a shared static. Its width is later used as the target
            // display width when scaling photos, so a header must be created before any photo card
            // is bound.
            TCam_TV1_O = v.findViewById(R.id.TCam_TV1_O);
        }
        else
            v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_tcam_card, parent, false);

        return new ViewHolder(v);
    }

    /**
     * Binds only positions 1 to 19; the header keeps whatever its layout shows. A photo card first
     * gets default text and "NULL" tags. These are overwritten only if the position maps to a face
     * or unique photo and lies below NumShowImages.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        if (position != 0) {
            // Each bound holder is kept out of the recycling pool, so its bitmap, resized height
            // and tags are never reused for another position.
            holder.setIsRecyclable(false);
            holder.mTextView.setText("See who's at the door before...");
            // Tags have the form "position=filename", or "position=NULL" when no photo is shown.
            // The click listeners below read the tag when clicked, not when bound, so a later
            // setTag for a real photo still takes effect.
            holder.mImageButtonShare.setTag(Integer.toString(position) + "=NULL");
            holder.mImageButtonDelete.setTag(Integer.toString(position) + "=NULL");

            // Share handler: a tag naming a file sends that file from BasePath as a JPEG; a "NULL"
            // tag sends the app's default drawable instead. Any other tag shape is only logged.
            holder.mImageButtonShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tagString = (String) v.getTag();
                    // A well-formed tag splits into exactly two parts, for example "3=face12.jpg"
                    // gives ["3", "face12.jpg"].
                    String[] splitL = tagString.split("=");
                    if (splitL.length == 2) {
                        if (!splitL[1].equalsIgnoreCase("NULL")) {
                            File fDisplay = new File(BasePath, splitL[1]);
                            // If the named file no longer exists, nothing is sent and nothing is
                            // logged.
                            if (fDisplay.exists() && fDisplay.isFile()) {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_SUBJECT, "PeepHole Camera Image");
                                intent.setType("image/jpeg");
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fDisplay));
                                intent.putExtra(Intent.EXTRA_TEXT, "Hi, Image from PeepHole Door Camera Mobile App");
                                // Intent extras are keyed, so this second EXTRA_SUBJECT replaces
                                // the one set above.
                                intent.putExtra(Intent.EXTRA_SUBJECT, "PeepHole Cam: Image");
                                v.getContext().startActivity(intent);

                                logFpw.println("Tcam: ShareButton file: " + splitL[1]);
                                logFpw.flush();
                            }
                        } else {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_SUBJECT, "PeepHole Camera Image");
                            intent.setType("image/jpeg");
                            // Points the stream at the default image resource by its package and
                            // resource id, so cards without a photo still have something to share.
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("android.resource://com.bribeza.peepholecamera/" + R.drawable.default_image));
                            intent.putExtra(Intent.EXTRA_TEXT, "Hi, Image from PeepHole Door Camera Mobile App");
                            intent.putExtra(Intent.EXTRA_SUBJECT, "PeepHole Cam: Image");
                            v.getContext().startActivity(intent);

                            logFpw.println("Tcam: ShareButton file: Default");
                            logFpw.flush();
                        }
                    } else {
                        logFpw.println("Tcam: ShareButton Incorrect tag string: " + tagString);
                        logFpw.flush();
                    }
                }
            });

            // Delete handler: removes the named file, works out its numeric index from the file
            // name, and removes that index's entry from every matching parallel list. It then
            // refreshes the whole list, so later photos move up one card.
            holder.mImageButtonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tagString = (String) v.getTag();
                    String[] splitL = tagString.split("=");
                    if (splitL.length == 2) {
                        if (!splitL[1].equalsIgnoreCase("NULL")) {
                            File fDisplay = new File(BasePath, splitL[1]);
                            if (fDisplay.exists() && fDisplay.isFile()) {
                                // Delete file
                                fDisplay.delete();
                                // Findex is the number between the prefix and ".jpg". The faceF
                                // and uniqueF flags record which list set it belongs to, and stay
                                // false if the name can't be parsed.
                                String Findex = "";
                                boolean faceF = false;
                                boolean uniqueF = false;
                                if (splitL[1].matches("face.*jpg")) {
                                    int indexl = splitL[1].indexOf(".jpg");
                                    if (indexl > 4) {
                                        // For "face12.jpg", indexOf(".jpg") is 6, so substring(4,
                                        // 6) gives "12". A name like "face.jpg" gives index 4,
                                        // which fails the check above and leaves faceF false.
                                        Findex = splitL[1].substring(4, indexl);
                                        faceF = true;
                                    }
                                } else if (splitL[1].matches("unique.*jpg")) {
                                    int indexl = splitL[1].indexOf(".jpg");
                                    if (indexl > 6) {
                                        // For "unique7.jpg", indexOf(".jpg") is 7 and substring(6,
                                        // 7) gives "7".
                                        Findex = splitL[1].substring(6, indexl);
                                        uniqueF = true;
                                    }
                                } else {
                                    logFpw.println("ERROR Tcam: Unexpected DeleteButton file: " + splitL[1]);
                                    logFpw.flush();
                                }

                                if (faceF) {
                                    // Looks up the stored image number, not a list position. The
                                    // result is the list position shared by all five face lists.
                                    int indexNN = faceImageIndex.indexOf(Integer.parseInt(Findex));
                                    if (indexNN >= 0) {
                                        // Removes the same position from each of the five face
                                        // lists, so they stay aligned entry for entry. Reading
                                        // them by one position elsewhere depends on this.
                                        faceImageIndex.remove(indexNN);
                                        faceImageTime.remove(indexNN);
                                        faceImageTimeMills.remove(indexNN);
                                        faceImagePlacement.remove(indexNN);
                                        faceImageSentCloud.remove(indexNN);

                                        logFpw.println("Tcam: DeleteButton file: " + splitL[1]);
                                        logFpw.flush();
                                    }
                                } else if (uniqueF) {
                                    int indexNN = uniqueImageIndex.indexOf(Integer.parseInt(Findex));
                                    if (indexNN >= 0) {
                                        uniqueImageIndex.remove(indexNN);
                                        uniqueImageTime.remove(indexNN);
                                        uniqueImageTimeMills.remove(indexNN);
                                        uniqueImagePlacement.remove(indexNN);
                                        uniqueImageSentCloud.remove(indexNN);

                                        logFpw.println("Tcam: DeleteButton file: " + splitL[1]);
                                        logFpw.flush();
                                    }
                                }
                                // Rebinds every card so positions are recomputed from the
                                // shortened lists.
                                notifyDataSetChanged();
                            }
                        }
                    } else {
                        logFpw.println("Tcam: ShareButton Incorrect tag string: " + tagString);
                        logFpw.flush();
                    }
                }
            });

            int numFacePhotos = faceImageIndex.size();
            int numUniquePhotos = uniqueImageIndex.size();
            // Unique photos follow the face photos, so position numFacePhotos + 1 is the first
            // unique card (indexUniquePhoto 1).
            int indexUniquePhoto = position - numFacePhotos;

            // Only logs whether the later cards fall into the no-photos case; display is
            // unaffected.
            if (position >= 4) {
                if (numFacePhotos == 0 && numUniquePhotos == 0) {
                    logFpw.println("TCam tab=3: Default Image position, NumShowImages: " + Integer.toString(position) + ", " + Integer.toString(NumShowImages));
                    logFpw.flush();
                }
                else {
                    logFpw.println("TCam tab=3: User Image position, NumShowImages: " + Integer.toString(position) + ", " + Integer.toString(NumShowImages));
                    logFpw.flush();
                }
            }

            // Positions at or above NumShowImages get no photo and show the subscription text
            // instead.
            if (position < NumShowImages) {
                // Positions 1 to numFacePhotos show face photos.
                if (numFacePhotos != 0 && position <= numFacePhotos) {
                    holder.mImageView.setImageDrawable(null);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    options.inMutable = true;

                    // Reads the lists backwards so the newest entry comes first. With 3 face
                    // photos, position 1 reads list entry 2 and position 3 reads entry 0.
                    int index = faceImageIndex.get(numFacePhotos - position);
                    File file = new File(BasePath, "face" + Integer.toString(index) + ".jpg");
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    // Replaces the default "NULL" tags so the buttons act on this card's file.
                    holder.mImageButtonShare.setTag(Integer.toString(position) + "=" + file.getName());
                    holder.mImageButtonDelete.setTag(Integer.toString(position) + "=" + file.getName());
                    // Create new bitmap and rotate it based on orientation
                    Matrix m = new Matrix();
                    int origW = bitmap.getWidth();
                    int origH = bitmap.getHeight();
                    // Target width for the scaled image, taken from the header card's view.
                    int displayW = TCam_TV1_O.getWidth();

                    phone_placement_type pp = faceImagePlacement.get(numFacePhotos - position);
                    // The rotation depends on both the current device placement and the placement
                    // saved with the photo, each offset from cameraRotation. A placement matching
                    // none of the listed values falls back to cameraRotation. A device placement
                    // matching none of the four leaves the rotation at 0.
                    int Irotation = 0;
                    if (Device_Placement == phone_placement_type.PORTRAIT) {
                        if (pp == phone_placement_type.PORTRAIT)
                            Irotation = cameraRotation;
                        else if (pp == phone_placement_type.PORTRAIT_R)
                            Irotation = -cameraRotation;
                        else if (pp == phone_placement_type.LANDSCAPE)
                            Irotation = cameraRotation - 90;
                        else if (pp == phone_placement_type.LANDSCAPE_R)
                            Irotation = cameraRotation + 90;
                        else
                            Irotation = cameraRotation;
                    } else if (Device_Placement == phone_placement_type.PORTRAIT_R) {
                        if (pp == phone_placement_type.PORTRAIT)
                            Irotation = cameraRotation - 180;
                        else if (pp == phone_placement_type.PORTRAIT_R)
                            Irotation = -cameraRotation + 180;
                        else if (pp == phone_placement_type.LANDSCAPE)
                            Irotation = cameraRotation + 90;
                        else if (pp == phone_placement_type.LANDSCAPE_R)
                            Irotation = cameraRotation - 90;
                        else
                            Irotation = cameraRotation;
                    }
                    else if (Device_Placement == phone_placement_type.LANDSCAPE) {
                        if (pp == phone_placement_type.PORTRAIT)
                            Irotation = cameraRotation + 90;
                        else if (pp == phone_placement_type.PORTRAIT_R)
                            Irotation = -cameraRotation + 90;
                        else if (pp == phone_placement_type.LANDSCAPE)
                            Irotation = cameraRotation;
                        else if (pp == phone_placement_type.LANDSCAPE_R)
                            Irotation = cameraRotation + 180;
                        else
                            Irotation = cameraRotation;
                    }
                    else if (Device_Placement == phone_placement_type.LANDSCAPE_R) {
                        if (pp == phone_placement_type.PORTRAIT)
                            Irotation = cameraRotation - 90;
                        else if (pp == phone_placement_type.PORTRAIT_R)
                            Irotation = -cameraRotation - 90;
                        else if (pp == phone_placement_type.LANDSCAPE)
                            Irotation = cameraRotation - 180;
                        else if (pp == phone_placement_type.LANDSCAPE_R)
                            Irotation = cameraRotation;
                        else
                            Irotation = cameraRotation;
                    }

                    // Rotates about the bitmap's centre; the scale is applied after the rotation.
                    m.postRotate(Irotation, origW / 2, origH / 2);
                    float scale;
                    // q counts whole quarter turns, with integer division rounding toward zero. An
                    // odd count (90 or -90; -1 & 1 is 1) swaps the width and height, so the scale
                    // uses origH. For example, at 90 degrees with a 640x480 photo and a 1080-pixel
                    // display width, scale is 1080/480 = 2.25 and the result is 1080 wide.
                    int q = Irotation / 90;
                    if ((q & 1) == 0)
                        scale = (float) displayW / origW;
                    else
                        scale = (float) displayW / origH;
                    m.postScale(scale, scale);
                    // Builds a new bitmap with filtering from the whole source through the matrix;
                    // its size reflects both the rotation and the scale.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, origW, origH, m, true);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.mImageView.getLayoutParams();
                    // Sizes the image view to the transformed bitmap's height so the card fits the
                    // image without extra space.
                    params.height = bitmap.getHeight();
                    holder.mImageView.setLayoutParams(params);

                    holder.mTextView.setText(faceImageTime.get(numFacePhotos - position));
                    holder.mIVTextView.setText("");
                    holder.mImageView.setImageBitmap(bitmap);
                }
                else if (numUniquePhotos != 0 && indexUniquePhoto > 0 && numUniquePhotos >= indexUniquePhoto) {
                    holder.mImageView.setImageDrawable(null);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    options.inMutable = true;

                    // Same decoding, tagging, rotation and scaling as the face branch, but using
                    // the unique lists and file names.
                    int index = uniqueImageIndex.get(numUniquePhotos - indexUniquePhoto);
                    File file = new File(BasePath, "unique" + Integer.toString(index) + ".jpg");
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    holder.mImageButtonShare.setTag(Integer.toString(position) + "=" + file.getName());
                    holder.mImageButtonDelete.setTag(Integer.toString(position) + "=" + file.getName());
                    // Create new bitmap and rotate it based on orientation
                    Matrix m = new Matrix();
                    int origW = bitmap.getWidth();
                    int origH = bitmap.getHeight();
                    int displayW = TCam_TV1_O.getWidth();

                    phone_placement_type pp = uniqueImagePlacement.get(numUniquePhotos - indexUniquePhoto);

                    // Held as a float here, so the quarter-turn count below casts it back to int
                    // before dividing.
                    float Irotation = 0;
                    if (Device_Placement == phone_placement_type.PORTRAIT) {
                        if (pp == phone_placement_type.PORTRAIT)
                            Irotation = cameraRotation;
                        else if (pp == phone_placement_type.PORTRAIT_R)
                            Irotation = -cameraRotation;
                        else if (pp == phone_placement_type.LANDSCAPE)
                            Irotation = cameraRotation - 90;
                        else if (pp == phone_placement_type.LANDSCAPE_R)
                            Irotation = cameraRotation + 90;
                        else
                            Irotation = cameraRotation;
                    } else if (Device_Placement == phone_placement_type.PORTRAIT_R) {
                        if (pp == phone_placement_type.PORTRAIT)
                            Irotation = cameraRotation - 180;
                        else if (pp == phone_placement_type.PORTRAIT_R)
                            Irotation = -cameraRotation + 180;
                        else if (pp == phone_placement_type.LANDSCAPE)
                            Irotation = cameraRotation + 90;
                        else if (pp == phone_placement_type.LANDSCAPE_R)
                            Irotation = cameraRotation - 90;
                        else
                            Irotation = cameraRotation;
                    }
                    else if (Device_Placement == phone_placement_type.LANDSCAPE) {
                        if (pp == phone_placement_type.PORTRAIT)
                            Irotation = cameraRotation + 90;
                        else if (pp == phone_placement_type.PORTRAIT_R)
                            Irotation = -cameraRotation + 90;
                        else if (pp == phone_placement_type.LANDSCAPE)
                            Irotation = cameraRotation;
                        else if (pp == phone_placement_type.LANDSCAPE_R)
                            Irotation = cameraRotation + 180;
                        else
                            Irotation = cameraRotation;
                    }
                    else if (Device_Placement == phone_placement_type.LANDSCAPE_R) {
                        if (pp == phone_placement_type.PORTRAIT)
                            Irotation = cameraRotation - 90;
                        else if (pp == phone_placement_type.PORTRAIT_R)
                            Irotation = -cameraRotation - 90;
                        else if (pp == phone_placement_type.LANDSCAPE)
                            Irotation = cameraRotation - 180;
                        else if (pp == phone_placement_type.LANDSCAPE_R)
                            Irotation = cameraRotation;
                        else
                            Irotation = cameraRotation;
                    }

                    m.postRotate(Irotation, origW / 2, origH / 2);
                    float scale;
                    // Same quarter-turn parity test as the face branch, choosing origW or origH as
                    // the side matched to the display width.
                    int q = (int) Irotation / 90;
                    if ((q & 1) == 0)
                        scale = (float) displayW / origW;
                    else
                        scale = (float) displayW / origH;
                    m.postScale(scale, scale);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, origW, origH, m, true);

                    holder.mImageView.setImageBitmap(bitmap);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.mImageView.getLayoutParams();
                    params.height = bitmap.getHeight();
                    holder.mImageView.setLayoutParams(params);

                    holder.mIVTextView.setText("");
                    holder.mTextView.setText(uniqueImageTime.get(numUniquePhotos - indexUniquePhoto));
                }
            }
            else {
                // Cards beyond NumShowImages keep their "NULL" tags, so Share sends the default
                // image and Delete does nothing.
                holder.mIVTextView.setText("Buy Subscription to see more");
                holder.mTextView.setText("Buy Subscription to see more");
            }
        }
    }

    @Override
    public int getItemCount() {
        // The list always has 20 cards, the header included, whatever the number of stored photos;
        // positions with no photo keep the default text.
        return 20;
    }
}
