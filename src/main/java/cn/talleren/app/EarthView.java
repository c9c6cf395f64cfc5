/*
 * Draws a north-up illustration of the Earth with satellites placed by their measured azimuth and
 * elevation, plus labels and a summary footer. `update` takes raw observations through
 * `SatelliteSummary.aggregate` and keeps the ones that have a sky position. It ranks them, picks
 * at most eight to show, sets the accessibility description and requests a redraw. `onDraw` then
 * lays out the backdrop, projects each chosen satellite, draws the dots and places labels where
 * they do not collide. One decoded backdrop bitmap is held in static fields and shared by every
 * instance. It is decoded at most once per process.
 */
package cn.talleren.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.GnssStatus;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 地球示意图只展示位置方向，不声称为真实卫星轨道位置。
 * 卫星按实测方位和仰角投影到北朝上的地球底图上。
 */
public final class EarthView extends View {
    /**
     * Fractions of the backdrop image giving the globe's centre, and its radius relative to image
     * height. `onDraw` uses them to line the bitmap's globe up with the projection centre and base
     * radius.
     */
    private static final float IMAGE_CENTER_X = 0.568f;
    private static final float IMAGE_CENTER_Y = 0.492f;
    private static final float IMAGE_RADIUS_Y = 0.364f;
    private static final int MAX_LABELS = 8;
    private static final int MAX_DECODE_SIDE = 1600;
    /**
     * Set before the first decode attempt, so a failed decode is never retried and
     * `sharedBackdrop` stays null.
     */
    private static boolean backdropAttempted;
    private static Bitmap sharedBackdrop;
    /**
     * Ranking order: satellites used in the fix come first, then higher C/N0, then constellation
     * and svid as tie-breakers so the order is stable.
     */
    private static final Comparator<SatelliteSummary.Observation> LABEL_PRIORITY = (a, b) -> {
        if (a.used != b.used) return a.used ? -1 : 1;
        int snr = Float.compare(b.cn0, a.cn0);
        if (snr != 0) return snr;
        int system = Integer.compare(a.constellation, b.constellation);
        return system == 0 ? Integer.compare(a.svid, b.svid) : system;
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private final float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
    /**
     * Returns the shared bitmap, or null if decoding failed, in which case `onDraw` just skips the
     * backdrop.
     */
    private final Bitmap backdrop = loadBackdrop(getResources());

    private List<SatelliteSummary.Observation> satellites = Collections.emptyList();
    private List<SatelliteSummary.Observation> labelOrder = Collections.emptyList();
    private String emptyLabel = "尚未采集卫星数据";
    private int validCount;

    public EarthView(Context context) {
        super(context);
        setTag("sat-earth");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Running `update` here means the content description is set even before any data arrives.
        update(Collections.emptyList(), emptyLabel);
    }

    public void update(List<SatelliteSummary.Observation> values, String emptyText) {
        // Only the aggregated list is kept. `emptyMessage` relies on it to tell "no data at all"
        // apart from "no usable positions".
        satellites = SatelliteSummary.aggregate(values).satellites;
        emptyLabel = emptyText == null || emptyText.trim().isEmpty() ? "尚未采集卫星数据" : emptyText;
        List<SatelliteSummary.Observation> valid = new ArrayList<>();
        int used = 0;
        for (SatelliteSummary.Observation item : satellites) {
            if (!item.hasSkyPosition()) continue;
            valid.add(item);
            if (item.used) used++;
        }
        Collections.sort(valid, LABEL_PRIORITY);
        validCount = valid.size();

        List<SatelliteSummary.Observation> labels =
                new ArrayList<>(MAX_LABELS);
        // First pass: because `valid` is already sorted, the first used satellite seen for each
        // constellation is that constellation's best. Each constellation in the fix therefore gets
        // one representative before any constellation gets a second.
        Set<Integer> seenConstellations = new HashSet<>();
        Set<Long> seenSatellites = new HashSet<>();
        for (SatelliteSummary.Observation item : valid) {
            if (labels.size() >= MAX_LABELS) break;
            if (item.used && seenConstellations.add(item.constellation)) {
                labels.add(item);
                // The identity key puts the constellation in the high 32 bits and the svid in the
                // low 32. The mask stops a negative svid from spreading sign bits into the
                // constellation half.
                seenSatellites.add(((long) item.constellation << 32)
                        | (item.svid & 0xffff_ffffL));
            }
        }
        // Second pass: fills the remaining slots up to eight in ranking order. Unused satellites
        // are included here, and the key set skips ones already taken in the first pass.
        for (SatelliteSummary.Observation item : valid) {
            if (labels.size() >= MAX_LABELS) break;
            long id = ((long) item.constellation << 32)
                    | (item.svid & 0xffff_ffffL);
            if (seenSatellites.add(id)) labels.add(item);
        }
        // Re-sorting by the same ranking lets `drawLabels` place the most important satellites
        // first, so they get the best label positions.
        Collections.sort(labels, LABEL_PRIORITY);
        labelOrder = labels;
        setContentDescription("地球示意图，北朝上，点位按本机实测方位和仰角投影，并非实际轨道。"
                + "当前筛选共有效 " + validCount + " 颗，其中 " + used
                + " 颗参与定位；当前展示 " + labels.size()
                + " 颗真实代表卫星，其余请查看天空图或卫星明细。"
                + (valid.isEmpty() ? emptyMessage() : "实心参与定位，空心未参与定位；编号保留真实卫星编号。"));
        invalidate();
    }

    public static String satelliteId(SatelliteSummary.Observation item) {
        if (item == null) return "—";
        String prefix;
        switch (item.constellation) {
            case GnssStatus.CONSTELLATION_GPS: prefix = "G"; break;
            case GnssStatus.CONSTELLATION_GLONASS: prefix = "R"; break;
            case GnssStatus.CONSTELLATION_GALILEO: prefix = "E"; break;
            case GnssStatus.CONSTELLATION_BEIDOU: prefix = "B"; break;
            case GnssStatus.CONSTELLATION_QZSS: prefix = "Q"; break;
            case GnssStatus.CONSTELLATION_IRNSS: prefix = "I"; break;
            case GnssStatus.CONSTELLATION_SBAS: prefix = "S"; break;
            default: prefix = "U";
        }
        // Pads single-digit ids to two digits, so GPS svid 5 becomes `G05`. A non-positive svid is
        // shown as the prefix followed by a dash.
        return item.svid <= 0 ? prefix + "—" : prefix + (item.svid < 10 ? "0" : "") + item.svid;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) return;
        canvas.drawColor(0xff040b18);

        text.setTextSize(11 * scaledDensity);
        text.setTypeface(Typeface.DEFAULT);
        Paint.FontMetrics footerMetrics = text.getFontMetrics();
        // The footer is at least 28dp tall, or taller if the text's font height plus 12dp needs
        // more. Everything above it is the sky area.
        float footerHeight = Math.max(28 * density,
                footerMetrics.descent - footerMetrics.ascent + 12 * density);
        float skyBottom = height - footerHeight;
        float skyHeight = Math.max(1f, skyBottom);
        float centerX = width * IMAGE_CENTER_X;
        float centerY = skyHeight * 0.51f;
        float baseRadius = Math.min(width * 0.34f, skyHeight * 0.42f);
        float edgeInset = 11 * density;
        // The projection radius grows to 1.29 times the base radius but is capped by the distance
        // from the centre to each sky edge, less an 11dp inset. This keeps horizon-level points
        // inside the view.
        float fitRadius = Math.min(baseRadius * 1.29f,
                Math.min(Math.min(centerX - edgeInset, width - centerX - edgeInset),
                        Math.min(centerY - edgeInset,
                                skyHeight - centerY - edgeInset)));

        if (backdrop != null && baseRadius > 0) {
            // Scales the bitmap so its globe radius, which is `IMAGE_RADIUS_Y` of the image
            // height, equals `baseRadius`. For example, a 1000px-tall image has a 364px globe
            // radius, so a 182px base radius gives a scale of 0.5.
            float backdropScale = baseRadius / (backdrop.getHeight() * IMAGE_RADIUS_Y);
            float drawWidth = backdrop.getWidth() * backdropScale;
            float drawHeight = backdrop.getHeight() * backdropScale;
            RectF target = new RectF(
                    centerX - drawWidth * IMAGE_CENTER_X,
                    centerY - drawHeight * IMAGE_CENTER_Y,
                    centerX + drawWidth * (1f - IMAGE_CENTER_X),
                    centerY + drawHeight * (1f - IMAGE_CENTER_Y));
            paint.setColor(0xffffffff);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawBitmap(backdrop, null, target, paint);
        }

        if (fitRadius > 0 && !labelOrder.isEmpty()) {
            List<Point> placed = new ArrayList<>(labelOrder.size());
            for (SatelliteSummary.Observation item : labelOrder) {
                // Elevation 90 maps to the centre and 0 to the full radius; elevation 30 lands at
                // two thirds of `fitRadius`.
                float projectedRadius = (90f - item.elevation) * fitRadius / 90f;
                double azimuth = Math.toRadians(item.azimuth);
                // Azimuth is measured clockwise from north. Sine gives the east offset and cosine
                // the north offset, which is subtracted because screen y grows downward. Azimuth 0
                // is straight up and 90 is to the right.
                float x = centerX + (float) Math.sin(azimuth) * projectedRadius;
                float y = centerY - (float) Math.cos(azimuth) * projectedRadius;
                placed.add(new Point(item, x, y));
            }
            // Drawn in reverse ranking order, so the highest-ranked dots are painted last and sit
            // on top where points overlap.
            for (int i = placed.size() - 1; i >= 0; i--) drawPoint(canvas, placed.get(i));
            drawLabels(canvas, placed, width, skyHeight);
        } else if (labelOrder.isEmpty()) {
            drawEmptyState(canvas, width, skyHeight);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xe6071322);
        canvas.drawRect(0, skyBottom, width, height, paint);
        text.setTypeface(Typeface.DEFAULT);
        text.setTextSize(11 * scaledDensity);
        text.setColor(0xffa4bad0);
        text.setTextAlign(Paint.Align.LEFT);
        String footer = validCount == 0
                ? "地球示意 · 北朝上 · 实测方位/仰角"
                : "地球示意 · 展示 " + labelOrder.size() + " / " + validCount
                + " 颗 · 北朝上";
        CharSequence footerText = TextUtils.ellipsize(footer, text,
                Math.max(0f, width - 24 * density), TextUtils.TruncateAt.END);
        // Places the baseline so the glyphs' vertical midpoint sits at the footer's centre.
        float footerBaseline = height - footerHeight / 2f
                - (footerMetrics.ascent + footerMetrics.descent) / 2f;
        canvas.drawText(footerText.toString(), 12 * density, footerBaseline, text);
    }

    private void drawPoint(Canvas canvas, Point point) {
        int color = SatelliteSummary.color(point.satellite.constellation);
        // A used satellite gets a translucent halo, a solid dot and a small highlight. An unused
        // one gets a dark fill ringed in its constellation colour. Both keep the constellation
        // colour's RGB and replace only its alpha.
        float radius = (point.satellite.used ? 3.5f : 3.1f) * density;
        paint.setStyle(Paint.Style.FILL);
        if (point.satellite.used) {
            paint.setColor((color & 0x00ffffff) | 0x28000000);
            canvas.drawCircle(point.x, point.y, 7.5f * density, paint);
            paint.setColor(color);
            canvas.drawCircle(point.x, point.y, radius, paint);
            paint.setColor(0xffefffff);
            canvas.drawCircle(point.x - 0.7f * density, point.y - 0.7f * density,
                    0.8f * density, paint);
        } else {
            paint.setColor(0xdd071322);
            canvas.drawCircle(point.x, point.y, radius, paint);
            paint.setColor(color & 0x00ffffff | 0xc9000000);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.3f * density);
            canvas.drawCircle(point.x, point.y, radius, paint);
        }
        // Resets the style because the `paint` instance is shared with the other draw methods.
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawLabels(Canvas canvas, List<Point> points, float width, float skyHeight) {
        text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        text.setTextSize(12 * scaledDensity);
        text.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fm = text.getFontMetrics();
        float labelHeight = fm.descent - fm.ascent + 6 * density;
        float gap = 7 * density;
        // Keep-out zones at the top-left and top-right corners; labels may not overlap them.
        RectF globeRect = new RectF(0, 0, 108 * density, 98 * density);
        RectF badgeRect = new RectF(width - 58 * density, 0,
                width, 58 * density);
        List<RectF> accepted = new ArrayList<>();
        for (Point point : points) {
            if (accepted.size() >= MAX_LABELS) break;
            String label = satelliteId(point.satellite);
            float labelWidth = text.measureText(label) + 10 * density;
            // Six candidate spots tried in order: upper-right, upper-left, lower-right,
            // lower-left, centred above and centred below the dot.
            float[] candidateX = {
                    point.x + gap,
                    point.x - labelWidth - gap,
                    point.x + gap,
                    point.x - labelWidth - gap,
                    point.x - labelWidth / 2f,
                    point.x - labelWidth / 2f
            };
            float[] candidateY = {
                    point.y - labelHeight,
                    point.y - labelHeight,
                    point.y + 3 * density,
                    point.y + 3 * density,
                    point.y - labelHeight - gap,
                    point.y + gap
            };
            RectF selected = null;
            for (int i = 0; i < candidateX.length; i++) {
                RectF candidate = new RectF(candidateX[i], candidateY[i],
                        candidateX[i] + labelWidth,
                        candidateY[i] + labelHeight);
                // A candidate is skipped if it leaves the sky margins or touches a keep-out zone.
                // It is also skipped if it overlaps a label already placed, or comes within 3dp of
                // any other satellite's dot.
                if (candidate.left < 5 * density || candidate.top < 5 * density
                        || candidate.right > width - 5 * density
                        || candidate.bottom > skyHeight - 3 * density
                        || RectF.intersects(candidate, globeRect)
                        || RectF.intersects(candidate, badgeRect)) continue;
                boolean occupied = false;
                for (RectF other : accepted) {
                    if (RectF.intersects(candidate, other)) { occupied = true; break; }
                }
                if (!occupied) {
                    // 标签不覆盖其他卫星位置点。
                    for (Point other : points) {
                        if (other == point) continue;
                        if (other.x >= candidate.left - 3 * density
                                && other.x <= candidate.right + 3 * density
                                && other.y >= candidate.top - 3 * density
                                && other.y <= candidate.bottom + 3 * density) {
                            occupied = true; break;
                        }
                    }
                    if (!occupied) { selected = candidate; break; }
                }
            }
            // A satellite with no free candidate simply gets no label, so fewer than
            // `labelOrder.size()` labels can appear.
            if (selected == null) continue;
            accepted.add(selected);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xe3091829);
            canvas.drawRoundRect(selected, 5 * density, 5 * density, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.7f * density);
            int border = SatelliteSummary.color(point.satellite.constellation);
            paint.setColor((border & 0x00ffffff) | 0x99000000);
            canvas.drawRoundRect(selected, 5 * density, 5 * density, paint);
            paint.setStyle(Paint.Style.FILL);
            text.setColor(0xffe7f3ff);
            canvas.drawText(label, selected.left + 5 * density,
                    selected.top + 3 * density - fm.ascent, text);
        }
    }

    private void drawEmptyState(Canvas canvas, float width, float skyHeight) {
        String label = emptyMessage();
        text.setTypeface(Typeface.DEFAULT);
        text.setTextSize(13 * scaledDensity);
        text.setTextAlign(Paint.Align.CENTER);
        // The message is ellipsised to fit the view width less 48dp. It sits in a rounded box
        // centred horizontally at 64% of the sky height, 12dp of padding wider on each side than
        // the text.
        CharSequence shortened = TextUtils.ellipsize(label, text,
                Math.max(0f, width - 48 * density), TextUtils.TruncateAt.END);
        Paint.FontMetrics fm = text.getFontMetrics();
        RectF box = new RectF(
                (width - (text.measureText(shortened.toString()) + 24 * density)) / 2f,
                skyHeight * 0.64f - (fm.descent - fm.ascent + 18 * density) / 2f,
                (width + (text.measureText(shortened.toString()) + 24 * density)) / 2f,
                skyHeight * 0.64f + (fm.descent - fm.ascent + 18 * density) / 2f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xe6071322);
        canvas.drawRoundRect(box, 9 * density, 9 * density, paint);
        text.setColor(0xffc4d6e8);
        canvas.drawText(shortened.toString(), width / 2f,
                skyHeight * 0.64f - (fm.ascent + fm.descent) / 2f, text);
    }

    private String emptyMessage() {
        // When the aggregated list is empty, shows the caller's text. Otherwise satellites exist
        // but none has a usable azimuth and elevation.
        return satellites.isEmpty() ? emptyLabel : "暂无有效卫星方位和仰角";
    }

    private static final class Point {
        final SatelliteSummary.Observation satellite;
        final float x;
        final float y;
        Point(SatelliteSummary.Observation satellite, float x, float y) {
            this.satellite = satellite;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * `synchronized` guards the static load-once state when several views are created at once.
     * Later calls return the cached result without decoding again.
     */
    private static synchronized Bitmap loadBackdrop(Resources resources) {
        if (backdropAttempted) return sharedBackdrop;
        backdropAttempted = true;
        try {
            // A bounds-only decode reads the image size without allocating pixels. `inScaled` is
            // off so sizes are not adjusted for screen density.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            bounds.inScaled = false;
            BitmapFactory.decodeResource(resources, R.drawable.sat_earth_backdrop, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inSampleSize = 1;
            // Doubles the sample size until both sides fit within 1600px. For example, a 4000×2000
            // image needs a sample size of 4 and decodes to 1000×500.
            while (bounds.outWidth / options.inSampleSize > MAX_DECODE_SIDE
                    || bounds.outHeight / options.inSampleSize > MAX_DECODE_SIDE) {
                options.inSampleSize *= 2;
            }
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            sharedBackdrop = BitmapFactory.decodeResource(
                    resources, R.drawable.sat_earth_backdrop, options);
        } catch (RuntimeException | OutOfMemoryError error) {
            Log.w("TalleRen", "Earth illustration could not be decoded", error);
        }
        return sharedBackdrop;
    }
}
