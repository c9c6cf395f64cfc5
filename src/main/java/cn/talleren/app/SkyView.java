/*
 * Draws a polar sky chart of satellite observations with north up and east to the right. update()
 * takes a snapshot of the list, rebuilds the accessibility description from it and asks for a
 * redraw. onDraw() paints the background disc, grid, rings and compass labels, then places each
 * observation that has a sky position by its elevation and azimuth. Observations not used in the
 * fix are drawn first and used ones on top. When nothing is plotted, a banner with a message takes
 * their place.
 */
package cn.talleren.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SkyView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Snapshot read by onDraw; it starts empty, so a draw before the first update shows the empty
     * banner.
     */
    private List<SatelliteSummary.Observation> satellites = Collections.emptyList();
    private String emptyLabel = "尚未采集卫星数据";

    public SkyView(Context context) {
        super(context);
        setTag("sat-sky");
        setContentDescription("卫星天空图，北朝上；实心参与定位，空心未参与定位");
    }

    /**
     * Copying the list means later changes to the caller's list do not alter what is drawn. A null
     * list throws from the ArrayList constructor.
     */
    public void update(List<SatelliteSummary.Observation> values, String emptyLabel) {
        satellites = new ArrayList<SatelliteSummary.Observation>(values);
        this.emptyLabel = emptyLabel;
        int plotted = 0;
        int used = 0;
        for (SatelliteSummary.Observation item : values) {
            if (!item.hasSkyPosition()) {
                continue;
            }
            plotted++;
            if (item.used) {
                used++;
            }
        }
        // Only items with a sky position are counted. When none are, emptyLabel is appended even
        // if the list held satellites without positions.
        setContentDescription("卫星天空图，北朝上；已绘制 " + plotted + " 颗，其中 " + used
                + " 颗参与定位。"
                + (plotted != 0 ? "星座颜色见上方卡片，实心参与定位，空心未参与定位。" : emptyLabel));
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float scaled = getResources().getDisplayMetrics().scaledDensity;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // Margin between the circle and the view edge for ticks and compass letters, taking
        // whichever is larger in pixels. With density 2 and scaledDensity 3, max(54, 72) gives 72
        // px, so a large font scale widens the margin.
        float labelRoom = Math.max(27f * density, 24f * scaled);
        float radius = Math.min(getWidth(), getHeight()) / 2f - labelRoom;
        // A view smaller than twice the margin draws nothing at all, not even the empty banner.
        if (radius <= 0f) {
            return;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new RadialGradient(centerX, centerY, radius,
                new int[] {0xFF123246, 0xFF0B1D30, 0xFF091729}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(centerX, centerY, radius, paint);
        // The shader is cleared so every later fill and stroke uses plain colors.
        paint.setShader(null);

        // The clip keeps the square grid inside the disc, and restoreToCount removes it again
        // before the rings and ticks, which extend past the radius.
        int grid = canvas.save();
        Path mask = new Path();
        mask.addCircle(centerX, centerY, radius, Path.Direction.CW);
        canvas.clipPath(mask);
        paint.setColor(0x143E7496);
        paint.setStrokeWidth(0.7f * density);
        // Lines start at -radius and step by 22dp; the last one may stop short of +radius.
        for (float offset = -radius; offset <= radius; offset += 22f * density) {
            canvas.drawLine(centerX + offset, centerY - radius, centerX + offset,
                    centerY + radius, paint);
            canvas.drawLine(centerX - radius, centerY + offset, centerX + radius,
                    centerY + offset, paint);
        }
        canvas.restoreToCount(grid);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f * density);
        // Under the distance formula used below, the rings at r/3, 2r/3 and r mark elevations 60°,
        // 30° and 0°, with the horizon ring colored differently.
        for (int ring = 1; ring <= 3; ring++) {
            paint.setColor(ring == 3 ? 0xFF28546B : 0xFF1B3C53);
            canvas.drawCircle(centerX, centerY, radius * ring / 3f, paint);
        }
        paint.setColor(0xFF23445D);
        // Four diameters at 0°, 45°, 90° and 135° pass through the center, so they cover all eight
        // compass directions.
        for (int degree = 0; degree < 180; degree += 45) {
            double radians = Math.toRadians(degree);
            float dx = (float) Math.sin(radians) * radius;
            float dy = (float) Math.cos(radians) * radius;
            canvas.drawLine(centerX - dx, centerY - dy, centerX + dx, centerY + dy, paint);
        }
        for (int degree = 0; degree < 360; degree += 5) {
            double radians = Math.toRadians(degree);
            // Ticks every 5° all end 8dp outside the circle. Multiples of 30° start 3dp out and
            // others 5dp, so the major ticks are longer.
            float start = radius + (degree % 30 == 0 ? 3f : 5f) * density;
            paint.setColor(degree % 30 == 0 ? 0xFF5293A6 : 0xFF244253);
            canvas.drawLine(centerX + (float) Math.sin(radians) * start,
                    centerY - (float) Math.cos(radians) * start,
                    centerX + (float) Math.sin(radians) * (radius + 8f * density),
                    centerY - (float) Math.cos(radians) * (radius + 8f * density), paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(11f * scaled);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(0xFF6CE4E2);
        canvas.drawText("北", centerX, centerY - radius - 13f * density, paint);
        paint.setColor(0xFF9FB4CA);
        canvas.drawText("南", centerX, centerY + radius + 14f * density + 9f * scaled, paint);
        canvas.drawText("西", centerX - radius - 18f * density, centerY + 4f * scaled, paint);
        canvas.drawText("东", centerX + radius + 18f * density, centerY + 4f * scaled, paint);

        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(9f * scaled);
        paint.setColor(0xFF69899F);
        // The labels sit just right of the north axis beside the r/3 and 2r/3 rings.
        canvas.drawText("60°", centerX + 12f * density,
                centerY - radius / 3f + 11f * scaled, paint);
        canvas.drawText("30°", centerX + 12f * density,
                centerY - radius * 2f / 3f + 11f * scaled, paint);
        paint.setColor(0xFF467384);
        canvas.drawCircle(centerX, centerY, 2f * density, paint);

        int drawn = 0;
        // Pass 0 draws unused satellites and pass 1 used ones, so used markers cover overlapping
        // unused ones. drawn counts both passes.
        for (int pass = 0; pass < 2; pass++) {
            for (SatelliteSummary.Observation item : satellites) {
                boolean used = item.used;
                if (!item.hasSkyPosition() || used != (pass == 1)) {
                    continue;
                }
                drawn++;
                // Elevation 90 maps to the center and 0 to the ring. For example, elevation 45
                // with azimuth 90 gives distance r/2, so x = cx + r/2 and y = cy, which is east.
                float distance = radius * (90f - item.elevation) / 90f;
                float x = centerX + (float) Math.sin(Math.toRadians(item.azimuth)) * distance;
                float y = centerY - (float) Math.cos(Math.toRadians(item.azimuth)) * distance;
                int color = SatelliteSummary.color(item.constellation);
                if (item.used) {
                    paint.setStyle(Paint.Style.FILL);
                    // The RGB of the constellation color is kept and its alpha is replaced with a
                    // low fixed value, giving a faint halo behind the solid dot.
                    paint.setColor((color & 0x00FFFFFF) | 0x26000000);
                    canvas.drawCircle(x, y, 8f * density, paint);
                    paint.setColor(color);
                    canvas.drawCircle(x, y, 3.6f * density, paint);
                    paint.setColor(0xFFEFFFFF);
                    canvas.drawCircle(x - 1f * density, y - 1f * density,
                            0.8f * density, paint);
                } else {
                    // The disc is filled first so lines beneath are covered, then stroked in the
                    // constellation color, which leaves a hollow marker.
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0xFF0B1C2D);
                    canvas.drawCircle(x, y, 3.7f * density, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(color);
                    paint.setStrokeWidth(1.5f * density);
                    canvas.drawCircle(x, y, 3.7f * density, paint);
                }
            }
        }

        if (drawn == 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xE6091729);
            float radiusValue = 8f * density;
            canvas.drawRoundRect(centerX - radius, centerY - 22f * density,
                    centerX + radius, centerY + 24f * density,
                    radiusValue, radiusValue, paint);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setColor(0xFFB2C4D8);
            paint.setTextSize(12f * scaled);
            // An empty snapshot shows the caller's label; a non-empty one here means every item
            // lacked a sky position.
            String label = satellites.isEmpty() ? emptyLabel : "暂无有效卫星角度";
            float maximumWidth = radius * 2f - radiusValue;
            // The text shrinks 1dp per step until it fits in 2r minus 8dp or reaches the 9dp
            // floor, so at the floor it can still overflow.
            while (paint.measureText(label) > maximumWidth
                    && paint.getTextSize() > 9f * density) {
                paint.setTextSize(paint.getTextSize() - density);
            }
            canvas.drawText(label, centerX, centerY + 4f * scaled, paint);
        }
        // The paint is a shared field whose align, size and typeface carry over between frames, so
        // each section sets what it needs.
        paint.setStyle(Paint.Style.FILL);
    }

}
