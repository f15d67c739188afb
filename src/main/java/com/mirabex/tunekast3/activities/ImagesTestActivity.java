/*
 * A test screen that decodes every image in the assets folder testing/cut_images_test on a worker
 * thread, wraps each one in a CutBitmapDrawable and adds a row per image to a list in the layout,
 * then shows the total load time in a toast. The worker thread never touches views directly: it
 * posts each view change through handlerWrapper. The stop button and onPause reach the tester held
 * by testingHelper through TestInterface, so a tester can be told to stop and have its semaphore
 * released when the screen finishes. The nested drawables and Atlas hold experimental tiling code:
 * CustomDrawable draws a list of bitmap slices, while Atlas packs images into cells of one large
 * shared bitmap that AtlasDrawable draws from.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.optimization.CutBitmapDrawable;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import roboguice.inject.InjectView;

public class ImagesTestActivity extends BaseActivity {

    @Inject
    private ImageLoader imageLoader;

    @InjectView(R.id.button_action)
    private Button buttonAction;
    @InjectView(R.id.button_stop)
    private Button buttonStopApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_test_screen_layout);

        setListeners();
        // Loading runs off the main thread so that decoding many assets does not block the UI; the
        // loading overlay is posted before decoding starts and hidden after it ends.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                final long startTime = Calendar.getInstance().getTimeInMillis();
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);

                    }
                });
                createDrawables();
                // Elapsed milliseconds are turned into seconds; for example, 2350 ms gives 2.35 in
                // the toast.
                final float time = (Calendar.getInstance().getTimeInMillis() - startTime) / 1000F;
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ImagesTestActivity.this, "Load time : " + time, Toast.LENGTH_LONG).show();
                        findViewById(R.id.loading_layout).setVisibility(View.GONE);
                    }
                });

            }
        });
        thread.start();
    }

    @Override
    protected void onLoad() {
    }

    @Override
    protected void onRestore() {
    }

    @Override
    protected void onSave() {
    }

    /**
     * Decodes each asset and posts one row per file, in the order that AssetManager.list returns
     * the names. Any exception or error ends the loop and is logged, so rows already posted stay
     * on screen and later files are skipped.
     */
    private void createDrawables() {

        try {

            String[] list = getAssets().list("testing/cut_images_test");
            for (String fileName : list) {

                final Bitmap bitmap = BitmapFactory.decodeStream(getAssets().open("testing/cut_images_test/" + fileName));
                final CutBitmapDrawable drawable = new CutBitmapDrawable(bitmap, Color.argb(255, 255, 255, 255), fileName, 2);
                // A final copy is kept so that the anonymous Runnable can capture the file name
                // for its row label.
                final String finalFileName = fileName;
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {

                        // The row is built inside the posted Runnable because inflating it and
                        // adding it to the list are view operations.
                        View v = getLayoutInflater().inflate(R.layout.cut_image_test_item_layout, null);
                        ImageView image = (ImageView) v.findViewById(R.id.image);
                        image.setImageDrawable(drawable);

                        TextView text = (TextView) v.findViewById(R.id.text);
                        text.setText(finalFileName);

                        ViewGroup list = (ViewGroup) findViewById(R.id.images_list_layout);

                        list.addView(v);

                    }
                });
            }

        } catch (Throwable e) {
            LogFactory.get().e("fail to create Drawables", e);
        }


    }

    private void setListeners() {
        buttonStopApp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The click does nothing unless the current tester implements TestInterface; in
                // that case the tester is told to stop and the screen closes.
                if (testingHelper.getCurrentTester() != null && testingHelper.getCurrentTester() instanceof TestInterface) {
                    ((TestInterface) testingHelper.getCurrentTester()).setNeedStop();
                    finish();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The semaphore is released only when the activity is really finishing, not on an ordinary
        // pause, so a tester that is waiting on it goes on only after the screen is gone.
        if (isFinishing()) {
            if (testingHelper.getCurrentTester() != null && testingHelper.getCurrentTester() instanceof TestInterface) {
                ((TestInterface) testingHelper.getCurrentTester()).releaseSemaphore();
            }

        }
    }

    /**
     * Callbacks a tester implements so this screen can control it: setNeedStop is called from the
     * stop button and releaseSemaphore from onPause once the activity is finishing.
     */
    public interface TestInterface {
        public void setNeedStop();

        public void releaseSemaphore();
    }

    public static class CustomDrawable extends Drawable {

        /**
         * Parts are drawn in list order, so later parts paint over earlier ones. Every access is
         * synchronized on the list itself, which lets parts be added or removed from another
         * thread while draw runs.
         */
        private ArrayList<CustomDrawableIndex> list = new ArrayList<CustomDrawableIndex>();

        float scaleX = 1;
        float scaleY = 1;
        private Paint paint = new Paint();
        private Matrix matrix = new Matrix();
        private int width;
        private int height;


        public CustomDrawable(int width, int height) {
            this.width = width;
            this.height = height;
            // A shader is set here so that the non-null check in onBoundsChange passes and the
            // scale factors get updated.
            paint.setShader(new Shader());
        }

        /**
         * Returns the new part's position in the list. Removing a part moves every later part down
         * by one, so an index returned earlier can then point to a different part.
         */
        public int addPart(Bitmap bitmap, int partHeight, int partWidth, int srcLeft, int srcTop, int dstLeft, int dstTop) {
            CustomDrawableIndex index = new CustomDrawableIndex();
            index.setBitmap(bitmap);
            index.updateRect(partHeight, partWidth, srcLeft, srcTop, dstLeft, dstTop);
            synchronized (list) {
                list.add(index);
                return list.size() - 1;
            }
        }

        public void removePart(int index) {
            synchronized (list) {
                if (index >= 0 && index < list.size()) {
                    list.remove(index);
                }
            }
        }

        /**
         * Returns null when the index is out of range rather than throwing.
         */
        public CustomDrawableIndex getPart(int index) {
            synchronized (list) {
                if (index >= 0 && index < list.size()) {
                    return list.get(index);
                }
            }
            return null;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {


            // The scale maps the drawable's own size to its bounds; for example, bounds 800 wide
            // over a width of 400 give scaleX 2.
            if (paint.getShader() != null) {
                if (bounds.width() != width) {
                    scaleX = (float) bounds.width() / (float) width;
                }
                if (bounds.height() != height) {
                    scaleY = (float) bounds.height() / (float) height;
                }
            }
        }

        @Override
        public void draw(Canvas canvas) {


            synchronized (list) {
                // The canvas is scaled once, so each part's destination rect is in unscaled
                // drawable coordinates.
                canvas.scale(scaleX, scaleY);
                for (CustomDrawableIndex index : list) {
                    canvas.drawBitmap(index.getBitmap(), index.getSrcRect(), index.getDstRect(), paint);
                }
            }


        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        public int getIntrinsicHeight() {
            return 400;
        }

        @Override
        public int getIntrinsicWidth() {
            return 400;
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }

    /**
     * Holds one slice: the bitmap, the source rect inside it and the destination rect on the
     * drawable. Both rects always share the same size.
     */
    public static class CustomDrawableIndex {
        private Bitmap bitmap;
        private Rect srcRect = new Rect(0, 0, 0, 0);
        private Rect dstRect = new Rect(0, 0, 0, 0);

        public Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Private, yet CustomDrawable.addPart can call it because both classes are nested in the
         * same top-level class. For example, a part of width 100 and height 50 with its source at
         * (10,20) gets the source rect (10,20,110,70).
         */
        private void updateRect(int partHeight, int partWidth, int srcLeft, int srcTop, int dstLeft, int dstTop) {
            dstRect.set(
                    dstLeft,
                    dstTop,
                    dstLeft + partWidth,
                    dstTop + partHeight
            );
            srcRect.set(
                    srcLeft,
                    srcTop,
                    partWidth + srcLeft,
                    partHeight + srcTop
            );
        }

        public Rect getSrcRect() {
            return srcRect;
        }

        public Rect getDstRect() {
            return dstRect;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }


    /**
     * Draws an image that is stored as cells in the shared bitmap of an Atlas. Each part copies
     * one atlas cell into its place on the drawable. While the drawable is dirty it draws the
     * atlas placeholder and asks the atlas to reload it.
     */
    static class AtlasDrawable extends Drawable {

        int width;
        int height;
        View view;
        /**
         * While true, draw shows the placeholder instead of the cells, and askInvalidate posts no
         * redraw.
         */
        boolean isDirty;
        String name;
        String md5;
        String url;

        float scaleX = 1;
        float scaleY = 1;
        Paint paint = new Paint();

        Atlas atlas;
        /**
         * Counts draws made while the drawable is clean; setDirty sets it back to zero.
         */
        int drawRequests;

        ArrayList<AtlasPart> parts;

        public AtlasDrawable(int width, int height, View v) {
            this.width = width;
            this.height = height;
            this.view = v;
        }

        void askInvalidate() {
            if (!isDirty) {
                view.postInvalidate();
            }
        }

        public void setDirty(boolean dirty) {
            isDirty = dirty;
            drawRequests = 0;
        }

        @Override
        public void draw(Canvas canvas) {
            if (isDirty) {
                atlas.askReload(this);
                atlas.drawEmpty(canvas, (int) (scaleX * width), (int) (scaleY * height));
            } else {
                drawRequests++;
                // The drawable's own lock is held while its parts are drawn; save and restore keep
                // the scale from leaking into whatever the canvas draws next.
                synchronized (this) {
                    canvas.save();
                    canvas.scale(scaleX, scaleY);
                    for (AtlasPart part : parts) {
                        canvas.drawBitmap(atlas.mainBitmap, part.atlasRect, part.dstRect, paint);
                    }
                    canvas.restore();
                }
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {

            if (bounds.width() != this.width) {
                scaleX = (float) bounds.width() / (float) width;
            }
            if (bounds.height() != this.height) {
                scaleY = (float) bounds.height() / (float) height;
            }
        }

    }

    /**
     * One fixed cell of the atlas bitmap. row, col and atlasRect give its place in the grid, and
     * historyIndex is always its current position in Atlas.partsByTime. isEmpty marks a cell that
     * is free to be handed out by findParts.
     */
    static class AtlasPart {
        AtlasDrawable drawable;
        Rect dstRect;
        Rect atlasRect;
        long lastAccessTime;
        int col;
        int row;
        boolean isEmpty;
        int dstIndex;
        int historyIndex;
    }

    /**
     * Lays a grid of equal cells over one large bitmap. Cells are indexed both by grid row (parts)
     * and by use order (partsByTime), and getDrawable hands the cells of an image to an
     * AtlasDrawable. prepare must run before getDrawable or findParts, because it creates the grid
     * and the bitmap.
     */
    static class Atlas {
        public static final int MAX_WIDTH = 4096;
        public static final int MAX_HEIGHT = 4096;

        Bitmap mainBitmap;
        Bitmap emptyImage;
        Paint emptyPaint;
        /**
         * Cached drawables keyed by the lower-cased image name, so lookups ignore case.
         */
        HashMap<String, AtlasDrawable> imagesInCache = new HashMap<String, AtlasDrawable>();
        ArrayList<AtlasPart> partsByTime = new ArrayList<AtlasPart>();
        ArrayList<ArrayList<AtlasPart>> parts;

        int itemWidth;
        int lineHeight;
        int itemsInLine;
        int lines;

        /**
         * Cell width is a quarter of the screen width and cell height is half of that. For
         * example, a 1080 px wide screen gives 270x135 cells, 15 per line (4096/270) and 30 lines
         * (4096/135), so the bitmap is 4050x4050 and holds 450 cells. Each cell starts empty, with
         * historyIndex equal to its position in partsByTime.
         */
        public void prepare(Context context) {

            itemWidth = context.getResources().getDisplayMetrics().widthPixels / 4;
            lineHeight = itemWidth / 2;
            itemsInLine = MAX_WIDTH / itemWidth;
            lines = MAX_HEIGHT / lineHeight;

            mainBitmap = Bitmap.createBitmap(itemsInLine * itemWidth, lines * lineHeight, Bitmap.Config.ARGB_8888);
            partsByTime = new ArrayList<AtlasPart>(lines * itemsInLine);
            parts = new ArrayList<ArrayList<AtlasPart>>(lines);

            int history = 0;
            for (int line = 0; line < lines; line++) {
                ArrayList<AtlasPart> items = new ArrayList<AtlasPart>(itemsInLine);
                parts.add(items);
                for (int col = 0; col < itemsInLine; col++) {
                    AtlasPart part = new AtlasPart();
                    items.add(part);
                    partsByTime.add(part);
                    part.atlasRect = new Rect(col * itemWidth, line * lineHeight, col * itemWidth + itemWidth, line * lineHeight + lineHeight);
                    part.col = col;
                    part.row = line;
                    part.isEmpty = true;
                    part.historyIndex = history;
                    history++;
                }
            }
        }

        Drawable getDrawable(final String imageName, String md5, final String url, int width, int height, View v) {

            AtlasDrawable atlasDrawable = imagesInCache.get(imageName.toLowerCase());
            // A cached drawable is reused only when its md5 matches (ignoring case) and it is not
            // dirty; otherwise a new one is built and replaces it in the cache.
            if (atlasDrawable != null && atlasDrawable.md5.equalsIgnoreCase(md5) && !atlasDrawable.isDirty) {
                return atlasDrawable;
            }

            atlasDrawable = new AtlasDrawable(width, height, v);
            atlasDrawable.name = imageName.toLowerCase();
            atlasDrawable.atlas = this;
            atlasDrawable.url = url;
            atlasDrawable.md5 = md5;

            byte[] data = loadOrDownloadImage(imageName, url, md5);

            // number of atlas rows and columns needed, rounded up
            int y = height / lineHeight;
            // A zero size still takes one cell. For example, a height of 300 with 135 px lines
            // gives 2 full lines plus a remainder, so y becomes 3.
            if (height == 0 || height % lineHeight != 0) {
                y++;
            }
            int x = width / itemWidth;
            if (width == 0 || width % itemWidth != 0) {
                x++;
            }


            // When the request needs more cells than the atlas has, findParts returns null;
            // nothing is copied and the drawable is cached with null parts.
            ArrayList<AtlasPart> parts = findParts(x * y);

            if (parts != null) {
                int index = 0;
                Rect dst = new Rect();
                for (int line = 0; line < y; line++) {
                    for (int col = 0; col < x; col++) {
                        AtlasPart part = parts.get(index);
                        // Cells are filled row by row, and dst is the cell's place in the
                        // drawable's own coordinates.
                        dst.set(col * itemWidth, line * lineHeight, col * itemWidth + itemWidth, line * lineHeight + lineHeight);
                        putImageToPart(data, dst, part);
                        index++;
                    }
                }
            }

            atlasDrawable.parts = parts;
            imagesInCache.put(atlasDrawable.name, atlasDrawable);
            return atlasDrawable;
        }

        private void putImageToPart(byte[] data, Rect dst,  AtlasPart part) {
        }

        private byte[] loadOrDownloadImage(String imageName, String url, String md5) {
        return new byte[0];
        }

        public void askReload(AtlasDrawable drawable) {
        }

        /**
         * Returns null when more cells are asked for than the atlas holds. Otherwise it gathers
         * empty cells in use order. If no cell is empty, it takes the last count entries of
         * partsByTime; for example, with count 3 and 450 cells it takes indexes 449, 448 and 447.
         * The chosen cells are then moved to the front by exchangeItemPositions.
         */
        ArrayList<AtlasPart> findParts(int count) {
            if (count > partsByTime.size()) {
                return null;
            }

            ArrayList<AtlasPart> result = new ArrayList<AtlasPart>();
            int found = 0;
            for (AtlasPart part : partsByTime) {
                if (!part.isEmpty) {
                    continue;
                }
                result.add(part);
                found++;
                if (found > count) {
                    break;
                }
            }
            if (found == count) {
                exchangeItemPositions(result);
                return result;
            }

            if (found == 0) {
                int start = partsByTime.size() - count;
                for (int i = partsByTime.size() - 1; i >= start; i--) {
                    result.add(partsByTime.get(i));
                }
                exchangeItemPositions(result);
                return result;
            }
            exchangeItemPositions(result);
            return result;
        }

        /**
         * Moves the i-th chosen cell to position i of partsByTime by swapping it with the cell
         * that was there. historyIndex is updated on both cells so that it keeps matching their
         * positions in the list. If a chosen cell is already at position i, both writes hit the
         * same slot and nothing moves.
         */
        void exchangeItemPositions(ArrayList<AtlasPart> parts) {
            for (int i = 0; i < parts.size(); i++) {
                AtlasPart oldPart = partsByTime.get(i);
                AtlasPart newPart = parts.get(i);
                partsByTime.set(i, newPart);
                partsByTime.set(newPart.historyIndex, oldPart);
                oldPart.historyIndex = newPart.historyIndex;
                newPart.historyIndex = i;
            }
        }

        void drawEmpty(Canvas canvas, int width, int height) {
            canvas.save();
            canvas.scale(1, 1);
            canvas.drawBitmap(emptyImage, 0, 0, emptyPaint);
            canvas.restore();
        }
    }


}
