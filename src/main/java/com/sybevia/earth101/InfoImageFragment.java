/*
 * Loads the object named by the "id" argument, or by saved state, into a looping pager and a row
 * of thumbnails whose view ids are 1-based photo positions. Page, click and scroll callbacks keep
 * the pager page, the thumbnail border and the selection in step. Image loads reported by
 * PicturesProvider replace matching pager images and thumbnails. In multi-object mode, each
 * selection updates the app's selected object and the host's info text. Saved state replays the
 * mode switch and the selection when the fragment is recreated.
 */
package com.sybevia.earth101;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * Shows one object's photos in a looping pager above a thumbnail strip. The first "more photos"
 * click switches to multi-object mode: related objects' photos go into photos, the pager holds
 * up to three pages at a time, and only thumbnails near the scroll position exist.
 */
public class InfoImageFragment
	extends Fragment
	implements PicturesProvider.OnImageLoadedListener, ViewPager.OnPageChangeListener, ImagePreviewView.OnImageClickListener,
		ViewTreeObserver.OnScrollChangedListener {

	/**
	 * The host activity, set in onAttach and cleared in onDetach, so callers check for null.
	 */
	private InfoImageFragmentListener listener;

	public interface InfoImageFragmentListener {
		void setInfoText(String text);
		void onMultiObjectModeChanged(boolean enabled);
	}

	/**
	 * Object shown in single mode; getInfoText overwrites it with the selected photo's object in
	 * multi-object mode.
	 */
	private int objectId = 0;
	private boolean multiObjectMode = false;
	/**
	 * Position in photos of the selected photo.
	 */
	private int multiObjectIndex = 0;
	/**
	 * Position in photos of thumbnailViews.get(0); the list covers positions firstThumbIndex to
	 * firstThumbIndex + size - 1.
	 */
	private int firstThumbIndex = 0;
	/**
	 * Photo position at the strip's left edge, computed as scrollX / thumbWidth.
	 */
	private int scrollIndex = 0;
	final int thumbWidth = AppUtils.dpToPx(129);
	final int thumbHeight = AppUtils.dpToPx(84);
	/**
	 * Filled on the switch to multi-object mode, in related-object order and then in each object's
	 * photo order.
	 */
	private ArrayList<PhotoRef> photos = new ArrayList<>();
	private ViewPager imagePager;
	private ImagePagerAdapter adapter;
	/**
	 * Ordered left to right; null until onViewCreated builds it.
	 */
	private ArrayList<ImagePreviewView> thumbnailViews;
	private HorizontalScrollView previewScroll;
	private ConstraintLayout thumbnailLayout;
	private Button morePhotosButton;

	public InfoImageFragment(){
	}

	/**
	 * A currentIndex of -1 never equals a computed window start, so the next updateAdapterPages
	 * rebuilds instead of returning early.
	 */
	private void resetAdapter(){
		adapter.setImages(new PicturesProvider.ImageResult[0]);
		adapter.setCurrentIndex(-1);
		adapter.notifyDataSetChanged();
	}

	private void removeThumbnails(){
		for (View view : thumbnailViews) {
			thumbnailLayout.removeView(view);
		}

		thumbnailViews.clear();
	}

	// Shows three pages around the selected photo in the pager, or all photos when there are fewer
	private void updateAdapterPages(){
		final int windowWidth = Math.min(3, photos.size());
		PicturesProvider.ImageResult[] lastImages = new PicturesProvider.ImageResult[windowWidth];
		// Example: 10 photos and index 9 give start min(8, 7) = 7, so pages 7 to 9 load with pager
		// item 2. Index 0 gives start 0 and item 0.
		int startIndex = Math.max(0, multiObjectIndex - 1);
		startIndex = Math.min(startIndex, photos.size() - windowWidth);
		// An unchanged window keeps its pages and its pager item.
		if(startIndex == adapter.getCurrentIndex())
			return;
		for(int i=0; i<lastImages.length; ++i){
			PhotoRef ref = photos.get(startIndex + i);
			lastImages[i] = PicturesProvider.getInstance().getBlurredResult(ref.objectId, ref.photoIndex, ref.path);
		}
		adapter.setCurrentIndex(startIndex);
		adapter.setImages(lastImages);
		adapter.notifyDataSetChanged();
		// Jumps to the selected photo inside the window without smooth scrolling.
		imagePager.setCurrentItem(multiObjectIndex - startIndex, false);
	}

	// Keeps only the thumbnails near the current scroll position
	private void updateThumbnails(){
		if(thumbnailLayout == null)
			thumbnailLayout = new ConstraintLayout(getContext());
		ConstraintSet set = new ConstraintSet();
		final int toCreate = 15;
		// The window spans 3 photos before scrollIndex and 12 from it. With 40 photos and
		// scrollIndex 10 it covers positions 7 to 21.
		int start = Math.max(0, scrollIndex - toCreate/5);
		int end = Math.min(photos.size(), scrollIndex + toCreate*4/5);
		ImagePreviewView view;
		// One past the last photo that currently has a thumbnail.
		int lastIndex = firstThumbIndex + thumbnailViews.size();
		// Continuing the example with thumbnails for 5 to 19, the views for 5 and 6 are removed.
		// If the window moved left instead, the missing views are built nearest first and each is
		// inserted at 0, so the list stays in photo order.
		if(firstThumbIndex < start){
			for(int i=0; i<start - firstThumbIndex; ++i){
				if(thumbnailViews.isEmpty())
					break;
				thumbnailLayout.removeView(thumbnailViews.get(0));
				thumbnailViews.remove(0);
			}
		}else{
			for(int i=firstThumbIndex - start - 1; i>=0; --i){
				PhotoRef ref = photos.get(start + i);
				view = createThumbnail(PicturesProvider.getInstance().getBlurredResult(ref.objectId, ref.photoIndex, ref.path), start + i + 1, set, 0);
				thumbnailViews.add(0, view);
			}
		}
		firstThumbIndex = start;
		// Continuing, lastIndex 20 is below end 22, so photos 20 and 21 get views with ids 21 and
		// 22 at the end.
		if(lastIndex > end){
			for(int i=0; i<lastIndex - end; ++i){
				if(thumbnailViews.isEmpty())
					break;
				int index = thumbnailViews.size() - 1;
				thumbnailLayout.removeView(thumbnailViews.get(index));
				thumbnailViews.remove(index);
			}
		}else{
			for(int i=end-lastIndex; i>0; --i){
				PhotoRef ref = photos.get(end - i);
				view = createThumbnail(PicturesProvider.getInstance().getBlurredResult(ref.objectId, ref.photoIndex, ref.path), end - i + 1, set, 0);
				thumbnailViews.add(view);
			}
		}
		addSpacerView(set);
		set.applyTo(thumbnailLayout);
	}

	// Empty view placed after the last photo so the scroll width covers all photos
	private void addSpacerView(ConstraintSet set){
		// One past the last thumbnail id; the lookup makes sure it is added only once per layout.
		int id = photos.size() + 1;
		if(thumbnailLayout.findViewById(id) != null)
			return;
		View spacerView = new View(getContext());
		spacerView.setId(id);
		thumbnailLayout.addView(spacerView);
		set.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
		set.connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
		// The margin is photos.size() thumbnail widths, so 40 photos put it at 40 * thumbWidth.
		set.setMargin(id, ConstraintSet.START, thumbWidth * (id - 1));
	}

	private ImagePreviewView createThumbnail(PicturesProvider.ImageResult result, int index, ConstraintSet set, int startOffset){
		ImagePreviewView view = new ImagePreviewView(getContext(), null);
		view.setPreview(result);
		// The id is the 1-based photo position. onImageClick turns it back into a position, and
		// the constraints below refer to it.
		view.setId(index);
		view.setOnImageClickListener(this);
		thumbnailLayout.addView(view);
		set.constrainWidth(index, thumbWidth);
		set.constrainHeight(index, thumbHeight);
		set.connect(index, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
		set.connect(index, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
		// Each thumbnail is placed by its own offset from the left rather than chained to a
		// neighbour, so views can be added or removed at either end without moving the others.
		set.setMargin(index, ConstraintSet.START, startOffset + thumbWidth * (index - 1));
		return view;
	}

	private void onMoreButtonClick(){
		if(multiObjectMode){
			// Later clicks tell the host, then ask AppThread to move to the selected photo's
			// object.
			if(listener != null)
				listener.onMultiObjectModeChanged(true);
			AppThread.getInstance().moveToObject(photos.get(multiObjectIndex).objectId, false, false);
		}else{
			morePhotosButton.setText(R.string.info_image_show_on_map);
			final ObjectsDB objectsDB = ObjectsDB.getInstance();
			final int[] idList = AppThread.getInstance().getRelatedObjectIds(objectId);
			for(int id : idList){
				String[] photoList = objectsDB.getPhotos(id);
				// photoIndex is the position in that object's own photo list, which onImageLoaded
				// compares with the result index.
				for(int i=0; i<photoList.length; ++i)
					photos.add(new PhotoRef(photoList[i], id, i));
			}
			removeThumbnails();
			// Runs with firstThumbIndex and scrollIndex still 0, since onScrollChanged ignores
			// single mode, so it builds thumbnails for photos 0 to 11.
			updateThumbnails();
			// Set before selectPhoto, which returns at once in single mode.
			multiObjectMode = true;
			// Turning looping off drops getCount from imageCount * 1000 to imageCount.
			adapter.setLooping(false);

			// Selects the photo at the position equal to the number of images the pager held
			// before the switch: the first related photo, or the last photo when there is none.
			selectPhoto(Math.min(adapter.getImageCount(), photos.size() - 1));
		}
	}

	private void selectPhoto(int index){
		if(!multiObjectMode)
			return;
		multiObjectIndex = index;
		AppThread.getInstance().setSelectedObjectId(photos.get(multiObjectIndex).objectId);
		if(listener != null)
			listener.setInfoText(getInfoText());
		updateAdapterPages();
		// Centres the selected thumbnail: thumbWidth 200, a 1000-pixel strip and index 5 scroll to
		// 1000 - 400 = 600. A changed position then reaches onScrollChanged, which refreshes the
		// thumbnail window.
		previewScroll.scrollTo(Math.max(0, multiObjectIndex * thumbWidth - (previewScroll.getWidth() - thumbWidth)/2), 0);
		for(int i=0; i<thumbnailViews.size(); ++i){
			// Entry i of thumbnailViews shows photo firstThumbIndex + i.
			thumbnailViews.get(i).setShowBorder(firstThumbIndex + i == multiObjectIndex);
			thumbnailViews.get(i).invalidate();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement the listener; any other context fails at attach time.
		if(context instanceof InfoImageFragmentListener){
			listener = (InfoImageFragmentListener) context;
		}else{
			throw new RuntimeException(context.toString()
				+ " must implement InfoImageFragmentListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_info_image, container, false);
		imagePager = view.findViewById(R.id.imagesView);
		imagePager.addOnPageChangeListener(this);
		adapter = new ImagePagerAdapter(getChildFragmentManager());
		adapter.setLooping(true);
		imagePager.setAdapter(adapter);
		previewScroll = view.findViewById(R.id.previewsView);
		previewScroll.getViewTreeObserver().addOnScrollChangedListener(this);
		morePhotosButton = view.findViewById(R.id.morePhotosButton);
		morePhotosButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMoreButtonClick();
			}
		});

		// This registration is undone in onDestroyView.
		PicturesProvider.getInstance().addListener(this);
		return view;
	}

	@Override
	public void onDestroyView() {
		imagePager.removeOnPageChangeListener(this);
		// Attaching moved the scroll listener to the window's observer, and the view is already
		// detached here, so it is removed there.
		requireActivity().getWindow().getDecorView().getViewTreeObserver().removeOnScrollChangedListener(this);
		PicturesProvider.getInstance().removeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Arguments are copied so onViewCreated can rebuild from the saved bundle alone. Their id
		// and index remain when multi-object mode skips writing its own.
		outState.putAll(getArguments());
		if(!multiObjectMode){
			outState.putInt("id", objectId);
			ImagePagerAdapter a = (ImagePagerAdapter) imagePager.getAdapter();
			if (a != null)
				outState.putInt("index", imagePager.getCurrentItem() % a.getImageCount());
		}
		outState.putBoolean("multiobjectMode", multiObjectMode);
		outState.putInt("multiobjectIndex", multiObjectIndex);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Saved state takes precedence over arguments on recreation.
		Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
		// Without either, no images or thumbnails are built and thumbnailViews stays null.
		if(args == null)
			return;
		objectId = args.getInt("id");
		int index = args.getInt("index");

		PicturesProvider.ImageResult[] imageList = PicturesProvider.getInstance().getPhotoResults(objectId, null);

		thumbnailViews = new ArrayList<>();
		createThumbnails(imageList);
		adapter.setImages(imageList);
		adapter.notifyDataSetChanged();
		// Starting in the middle block lets the looping pager move both ways. For 4 images getCount() is
		// 4000, 2000 % 4 is 0, so item 2000 + index shows image index.
		imagePager.setCurrentItem(adapter.getCount()/2 + index);

		// Replays the mode switch, then restores the saved selection over the one the switch
		// makes.
		if(args.getBoolean("multiobjectMode", false)){
			onMoreButtonClick();
			selectPhoto(args.getInt("multiobjectIndex"));
		}
	}

	@Override
	public void onImageLoaded(int objectId, PicturesProvider.ImageResult result) {
		if(multiObjectMode) {
			int actualIndex;
			int lastIndex = firstThumbIndex + thumbnailViews.size();
			// Updates only thumbnails that currently exist, matching on object and photo position.
			for (int i = firstThumbIndex; i < lastIndex; ++i) {
				PhotoRef ref = photos.get(i);
				if (ref.objectId == objectId && ref.photoIndex == result.getIndex()) {
					thumbnailViews.get(i - firstThumbIndex).setPreview(result);
				}
			}
			final int firstIndex = adapter.getCurrentIndex();
			actualIndex = firstIndex;
			boolean updated = false;
			// Checks whether the loaded photo is one of the window pages, at positions
			// currentIndex to currentIndex + imageCount - 1.
			while (!updated && actualIndex < firstIndex + adapter.getImageCount()) {
				PhotoRef ref = photos.get(actualIndex);
				updated = ref.objectId == objectId && ref.photoIndex == result.getIndex();
				++actualIndex;
			}
			if (updated) {
				// Resetting makes updateAdapterPages fetch the window again, so the pages pick up
				// the new image.
				resetAdapter();
				updateAdapterPages();
			}
		} else if(objectId == this.objectId){
			adapter.updateImage(result);
			adapter.notifyDataSetChanged();
			int imageIndex = result.getIndex();
			// In single mode thumbnail i shows image i, so the result index picks the view.
			thumbnailViews.get(imageIndex).setPreview(result);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// When the pager settles, window start plus pager item gives the photo index.
		if(state == ViewPager.SCROLL_STATE_IDLE)
			selectPhoto(adapter.getCurrentIndex() + imagePager.getCurrentItem());
	}

	@Override
	public void onPageSelected(int position) {
		if(!multiObjectMode) {
			// Maps a looping position back to an image: with 4 images, position 2002 is image 2.
			final int index = position % adapter.getImageCount();
			// The list is null until onViewCreated builds it.
			for (int i = 0; thumbnailViews != null && i < thumbnailViews.size(); ++i) {
				thumbnailViews.get(i).setShowBorder(i == index);
				thumbnailViews.get(i).invalidate();
			}
		}
	}

	String getInfoText(){
		if(multiObjectMode)
			objectId = photos.get(multiObjectIndex).objectId;
		else {
			Bundle args = getArguments();
			// Falls back to the argument id while objectId is still unset.
			if (objectId <= 0 && args != null)
				objectId = args.getInt("id");
		}
		return AppUtils.formatTitle(ObjectsDB.getInstance().getObjectInfo(objectId, true).name);
	}

	@Override
	public void onImageClick(ImagePreviewView sender) {
		if(multiObjectMode){
			selectPhoto(sender.getId() - 1);
		}else{
			int index = sender.getId();
			// Example: with 4 images, thumbnail id 3 gives item 2000 + 2, which shows image 2.
			imagePager.setCurrentItem(adapter.getCount()/2 + index - 1, false);
		}
	}

	/**
	 * Pages are ImageFragments built from an ImageResult array. In multi-object mode currentIndex
	 * is the position in photos of page 0, and -1 means no window is loaded.
	 */
	static class ImagePagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
		private int objectId;
		private PicturesProvider.ImageResult[] images;
		private int currentIndex = -1;
		private boolean looping;

		ImagePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		// Page count; in looping mode the images repeat
		@Override
		public int getCount() {
			// Example: 4 images give 4000 pages when looping and 4 otherwise; no images give 0.
			return getImageCount()*(looping ? 1000 : 1);
		}

		@Override
		public int getItemPosition(Object object) {
			// Every notifyDataSetChanged recreates all pages, so changed images appear.
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			// Without looping the position is below images.length, so the index equals the
			// position.
			int index = position % images.length;
			Bundle args = new Bundle();
			args.putInt("id", objectId);
			args.putInt("index", index);
			args.putBoolean("handleClicks", false);
			args.putParcelable("imageInfo", images[index]);
			Fragment fragment = new ImageFragment();
			fragment.setArguments(args);
			return fragment;
		}

		int getCurrentIndex(){
			return currentIndex;
		}

		int getImageCount(){
			return images == null ? 0 : images.length;
		}

		void updateImage(PicturesProvider.ImageResult image){
			int index = image.getIndex();
			// Results beyond the current array are ignored.
			if(index >= images.length)
				return;
			images[index] = image;
			notifyDataSetChanged();
		}

		void setLooping(boolean looping){
			this.looping = looping;
			// Notifies because getCount changes with the flag.
			notifyDataSetChanged();
		}

		void setCurrentIndex(int value){
			currentIndex = value;
		}

		void setImages(PicturesProvider.ImageResult[] value){
			// Does not notify; callers call notifyDataSetChanged afterwards.
			images = value;
		}
	}

	private static class PhotoRef{
		int objectId;
		int photoIndex;
		String path;

		PhotoRef(String path, int objectId, int photoIndex){
			this.path = path;
			this.objectId = objectId;
			this.photoIndex = photoIndex;
		}
	}

	void createThumbnails(PicturesProvider.ImageResult[] imageList){
		thumbnailLayout = new ConstraintLayout(getContext());

		ConstraintSet set = new ConstraintSet();

		int startIndex = 1;

		Bundle args = getArguments();
		int startOffset = 0;
		final int fullWidth = imageList.length * thumbWidth;
		// Example: 3 thumbnails of 200 px in a width of 1000 give an offset of (1000 - 600) / 2 =
		// 200. A missing width gives 0 and no centring.
		int maxWidth = args != null ? args.getInt("width") : 0;
		// center the thumbnails when they fit in the available width
		if(fullWidth < maxWidth)
			startOffset = (maxWidth - fullWidth) / 2;

		for(PicturesProvider.ImageResult image : imageList){
			ImagePreviewView view = createThumbnail(image, startIndex, set, startOffset);
			startIndex += 1;
			thumbnailViews.add(view);
		}

		set.applyTo(thumbnailLayout);

		// The layout joins the scroll view here, once per view creation.
		previewScroll.addView(thumbnailLayout);
	}

	void scrollToPage(int pageIndex){
		// Counts from the middle block, as onViewCreated does, so the page index maps directly to
		// an image while looping.
		int index = adapter.getCount()/2 + pageIndex;
		imagePager.setCurrentItem(index, false);
	}

	@Override
	public void onScrollChanged() {
		if(!multiObjectMode)
			return;
		// Example: thumbWidth 300 and scrollX 3100 give scrollIndex 10.
		scrollIndex = previewScroll.getScrollX() / thumbWidth;
		updateThumbnails();
	}
}
