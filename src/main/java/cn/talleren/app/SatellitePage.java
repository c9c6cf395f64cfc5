/*
 * Builds a scrollable GNSS status page from app state snapshots. Each call to update turns the
 * snapshot's satellites into observations and aggregates them. It decides whether the report may
 * be shown and sets the header, accuracy and state texts. It then rebuilds or refreshes the
 * constellation tiles, filters and sorts the detail rows, and pushes them to the earth and sky
 * plots, redrawing those only when their key changes. Each user control edits the shared Config
 * and calls refresh, which replays the last snapshot. The fullscreen and parameter dialogs mirror
 * the same state and are dismissed when the page leaves its window.
 */
package cn.talleren.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.GnssStatus;
import android.location.Location;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Satellite-information page: earth/sky plot, constellation tiles, used-only toggle and detail list. */
public final class SatellitePage extends LinearLayout {

    /**
     * View options the page reads on every update. Controls change this object in place, so a
     * caller that keeps the instance sees the latest choices.
     */
    public static final class Config {
        /**
         * When true, the detail list and plots keep only satellites that took part in the fix;
         * header and tile counts still count all.
         */
        public boolean usedOnly = false;
        public boolean skyMode = false;
        public boolean strengthDescending = true;
        /**
         * Selected constellation filter; -1 means all. The constructor resets values outside -1..7
         * to -1.
         */
        public int constellation = -1;
    }

    private static final int BG = 0xff080f1f;
    private static final int CARD = 0xff0d192b;
    private static final int BORDER = 0xff243c57;
    private static final int TEXT = 0xffedf3ff;
    private static final int MUTED = 0xff91a6c3;
    private static final int TEAL = 0xff28dfbd;
    private static final int BLUE = 0xff59baff;
    private static final int AMBER = 0xffffbe6b;

    /** Constellations always shown in the legend and tiles: BeiDou, GPS, GLONASS, Galileo. */
    private static final int[] PRIMARY = {GnssStatus.CONSTELLATION_BEIDOU,
            GnssStatus.CONSTELLATION_GPS, GnssStatus.CONSTELLATION_GLONASS,
            GnssStatus.CONSTELLATION_GALILEO};

    private final Activity activity;
    private final Config config;
    /**
     * Count labels and tiles keyed by constellation id. Both are rebuilt together with the grid,
     * so every id in the current grid has an entry in each.
     */
    private final Map<Integer, TextView> constellationCounts = new HashMap<>();
    private final TextView stateLabel, usedCount, totalCount, sourceLabel, accuracyLabel;
    private final EarthView earth;
    private final SkyView sky;
    private final TextView earthButton, skyButton;
    private final LinearLayout constellationGrid;
    private final TextView scopeLabel;
    private final TextView sortLabel;
    private final TextView allButton;
    private final Switch usedSwitch;
    private final TextView detailSummary;
    private final LinearLayout rows;
    private final TextView rowsEmpty;
    private final Map<Integer, LinearLayout> constellationTiles = new HashMap<>();
    /**
     * Row views reused across updates, keyed by identity(). Rows hidden only by a filter stay
     * cached; only satellites missing from the whole report are dropped.
     */
    private final Map<Long, SatelliteRow> rowCache = new HashMap<>();
    /**
     * Last snapshot and the caller's sharing flag, kept so refresh() can rerun update after a
     * control changes Config.
     */
    private AppState.Snapshot lastState;
    private boolean configuredSharing = true;
    private Dialog fullscreen;
    /**
     * Set while syncControls writes the switch, so the listener ignores that change and does not
     * start a nested refresh.
     */
    private boolean syncingSwitch;
    private AlertDialog parameterDialog;
    /**
     * Identity of the satellite in the open parameter dialog; Long.MIN_VALUE while no dialog is
     * open.
     */
    private long parameterIdentity = Long.MIN_VALUE;
    private EarthView fullEarth;
    private SkyView fullSky;
    private TextView fullEarthButton, fullSkyButton, fullState;
    /**
     * Cache keys: gridKey holds the tile ids plus the column count, and plotKey holds the plotted
     * rows plus the empty label. Work is redone only when a key changes.
     */
    private String gridKey = "";
    private String plotKey = "";
    private String emptyLabel = "尚未采集卫星数据";
    /**
     * Rows last sent to the plots, used to seed the fullscreen views when they open.
     */
    private List<SatelliteSummary.Observation> displayed = Collections.emptyList();

    public SatellitePage(Activity activity, Config config) {
        super(activity);
        this.activity = activity;
        // A null config falls back to defaults; otherwise the caller's object is used and edited
        // directly.
        this.config = config == null ? new Config() : config;
        if (this.config.constellation < -1 || this.config.constellation > 7) this.config.constellation = -1;

        setOrientation(VERTICAL);
        setTag("satellite-page");

        LinearLayout header = horizontal();
        header.setGravity(Gravity.TOP);
        LinearLayout heading = vertical();
        TextView title = text("卫星状态", 25, TEXT, true);
        heading.addView(title);
        heading.addView(text("GNSS / 实时信号", 12, MUTED, false), space(4));
        TextView brand = text("抖音：示例账号", 12, MUTED, false);
        brand.setTag("sat-brand");
        heading.addView(brand, space(8));
        LinearLayout.LayoutParams headingParams =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        headingParams.rightMargin = dp(9);
        header.addView(heading, headingParams);

        LinearLayout headerMetrics = vertical();
        headerMetrics.setGravity(Gravity.END);
        stateLabel = text("尚未采集", 12, MUTED, true);
        stateLabel.setTag("sat-acquisition-state");
        stateLabel.setGravity(Gravity.END);
        headerMetrics.addView(stateLabel);
        LinearLayout counts = vertical();
        counts.setPadding(dp(11), dp(7), dp(11), dp(7));
        counts.setBackground(shape(0xff0b172a, 13, BORDER));
        LinearLayout numbers = horizontal();
        numbers.setGravity(Gravity.CENTER_VERTICAL);
        usedCount = text("—", 25, TEAL, true);
        totalCount = text("—", 21, TEXT, true);
        usedCount.setTag("sat-total-used");
        totalCount.setTag("sat-total-visible");
        numbers.addView(usedCount);
        numbers.addView(text(" / ", 20, TEXT, false));
        numbers.addView(totalCount);
        counts.addView(numbers);
        LinearLayout countLabels = horizontal();
        countLabels.setGravity(Gravity.CENTER_VERTICAL);
        countLabels.addView(text("可用 / 搜索", 9, MUTED, false));
        sourceLabel = text("本机 GNSS", 9, BLUE, true);
        sourceLabel.setTag("sat-observation-source");
        LinearLayout.LayoutParams sourceParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sourceParams.leftMargin = dp(8);
        countLabels.addView(sourceLabel, sourceParams);
        counts.addView(countLabels, space(3));
        headerMetrics.addView(counts, space(6));
        header.addView(headerMetrics, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(header);

        accuracyLabel = text("精度 —", 13, TEAL, true);
        accuracyLabel.setTag("sat-location-accuracy");
        accuracyLabel.setPadding(dp(2), 0, dp(2), 0);
        addView(accuracyLabel, space(6));

        LinearLayout mapCard = vertical();
        mapCard.setBackground(shape(0xff071426, 17, BORDER));
        mapCard.setClipToOutline(true);
        FrameLayout mapFrame = new FrameLayout(activity) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                // Height is 58% of the width, clamped to 190–360 dp. At density 2, a width of 800
                // px gives 464 px, which lies inside 380–720 px. In landscape it is also capped at
                // the screen height minus 225 dp, held within 140–240 dp. For example, a 400 dp
                // high screen gives a 175 dp cap.
                int proportional = Math.round(width * 0.58f);
                int height = Math.max(dp(190), Math.min(dp(360), proportional));
                Configuration config = getResources().getConfiguration();
                if (config.screenWidthDp > config.screenHeightDp) {
                    int viewportBudget = config.screenHeightDp - 225;
                    height = Math.min(height, dp(Math.max(140, Math.min(240, viewportBudget))));
                }
                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        };
        earth = new EarthView(activity);
        sky = new SkyView(activity);
        // Both plots fill the same frame; syncControls shows one and hides the other with GONE.
        mapFrame.addView(earth, new FrameLayout.LayoutParams(-1, -1));
        mapFrame.addView(sky, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout legend = vertical();
        legend.setPadding(dp(2), 0, dp(2), 0);
        // The legend repeats what the dot colours show, so screen readers skip it.
        legend.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        for (int i = 0; i < PRIMARY.length; i++) {
            LinearLayout item = horizontal();
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.addView(dot(SatelliteSummary.color(PRIMARY[i]), true, 7));
            TextView label = text(SatelliteSummary.name(PRIMARY[i]), 10, MUTED, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.leftMargin = dp(6);
            item.addView(label, params);
            legend.addView(item, space(4));
        }
        FrameLayout.LayoutParams legendParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
        legendParams.leftMargin = dp(10);
        legendParams.topMargin = dp(8);
        mapFrame.addView(legend, legendParams);
        ImageButton fullButton = iconButton(R.drawable.ic_fullscreen, "全屏查看卫星图");
        fullButton.setTag("sat-fullscreen");
        fullButton.setOnClickListener(v -> openFullscreen());
        FrameLayout.LayoutParams fullParams = new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.TOP | Gravity.END);
        fullParams.rightMargin = dp(6);
        fullParams.topMargin = dp(5);
        mapFrame.addView(fullButton, fullParams);
        mapCard.addView(mapFrame, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout modes = horizontal();
        modes.setPadding(dp(10), 0, dp(10), dp(4));
        earthButton = modeButton("地球", R.drawable.ic_language, "sat-mode-earth", false);
        skyButton = modeButton("天空图", R.drawable.ic_satellite, "sat-mode-sky", true);
        modes.addView(earthButton, new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout.LayoutParams skyParams = new LinearLayout.LayoutParams(0, -2, 1f);
        skyParams.leftMargin = dp(6);
        modes.addView(skyButton, skyParams);
        mapCard.addView(modes);
        addView(mapCard, space(10));

        constellationGrid = vertical();
        constellationGrid.setTag("sat-constellations");
        addView(constellationGrid, space(8));
        scopeLabel = text("启动共享后采集本机卫星。", 10, MUTED, false);
        scopeLabel.setTag("sat-data-scope");
        addView(scopeLabel, space(6));

        LinearLayout detail = vertical();
        detail.setBackground(shape(CARD, 17, BORDER));
        detail.setClipToOutline(true);
        LinearLayout detailHeader = vertical();
        detailHeader.setPadding(dp(12), dp(3), dp(10), dp(3));
        LinearLayout detailTitleRow = horizontal();
        detailTitleRow.setGravity(Gravity.CENTER_VERTICAL);
        detailTitleRow.addView(text("卫星明细", 16, TEXT, true),
                new LinearLayout.LayoutParams(0, -2, 1f));
        // Each header control flips one Config field and replays the last snapshot so counts, rows
        // and plots agree.
        sortLabel = action("信号强度 ↓", "sat-sort-strength", () -> {
            this.config.strengthDescending = !this.config.strengthDescending;
            refresh();
        });
        sortLabel.setTextSize(11);
        sortLabel.setPadding(dp(5), dp(4), dp(5), dp(4));
        LinearLayout controlsRow = horizontal();
        controlsRow.setGravity(Gravity.CENTER_VERTICAL);
        // Clears the constellation filter. syncControls shows this button only while a filter is
        // active.
        allButton = action("全部星座", "sat-filter-all", () -> {
            this.config.constellation = -1;
            refresh();
        });
        usedSwitch = new Switch(activity);
        usedSwitch.setText("仅看可用");
        usedSwitch.setTextSize(11);
        usedSwitch.setTextColor(MUTED);
        usedSwitch.setSwitchPadding(dp(5));
        usedSwitch.setMinHeight(dp(44));
        usedSwitch.setTag("sat-used-only");
        usedSwitch.setContentDescription("仅看参与定位的卫星；不改变总计和星座计数");
        usedSwitch.setThumbTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{0xffe9fffb, 0xffa4b3c5}));
        usedSwitch.setTrackTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{0xff08aead, 0xff304358}));
        usedSwitch.setChecked(this.config.usedOnly);
        usedSwitch.setOnCheckedChangeListener((button, checked) -> {
            // The flag is set while syncControls writes the switch programmatically. Returning
            // here keeps that write from looping back into refresh.
            if (syncingSwitch) return;
            this.config.usedOnly = checked;
            refresh();
        });
        // Usable width is the screen width capped at 760 dp minus 28 dp of margins. For example,
        // 360 dp gives 332, which is under 340, so the sort label and switch drop to their own
        // row. Large fonts above 1.15× force the same split.
        int availableDp = Math.min(760, getResources().getConfiguration().screenWidthDp) - 28;
        boolean oneRow = availableDp >= 340
                && getResources().getConfiguration().fontScale <= 1.15f;
        if (oneRow) {
            detailTitleRow.addView(sortLabel, new LinearLayout.LayoutParams(-2, -2));
            detailTitleRow.addView(usedSwitch, new LinearLayout.LayoutParams(-2, -2));
            detailHeader.addView(detailTitleRow);
        } else {
            detailHeader.addView(detailTitleRow);
            controlsRow.addView(sortLabel, new LinearLayout.LayoutParams(0, -2, 1f));
            controlsRow.addView(usedSwitch,
                    new LinearLayout.LayoutParams(-2, -2));
            detailHeader.addView(controlsRow);
        }
        detailHeader.addView(allButton);
        detailSummary = text("尚未采集 · 实心参与定位，空心未参与", 9, MUTED, false);
        detailSummary.setTag("sat-detail-summary");
        detailHeader.addView(detailSummary, space(1));
        detail.addView(detailHeader);
        rows = vertical();
        rows.setTag("sat-detail-rows");
        detail.addView(rows);
        rowsEmpty = text("尚未采集卫星数据", 13, MUTED, false);
        rowsEmpty.setGravity(Gravity.CENTER);
        rowsEmpty.setPadding(dp(14), dp(25), dp(14), dp(25));
        rowsEmpty.setTag("sat-empty");
        detail.addView(rowsEmpty);
        addView(detail, space(8));
        TextView footnote = text("可用＝参与最近定位；搜索＝系统报告的不同卫星。"
                + "多频报告合并，信号条范围 0–60 dB-Hz。", 10, MUTED, false);
        footnote.setPadding(dp(2), 0, dp(2), dp(4));
        addView(footnote, space(9));
        // Fills the page from the current global state right away, assuming local sharing until
        // the caller passes its own flag.
        update(AppState.get(), true);
    }

    /**
     * Main entry point, called with each new snapshot and by refresh. A null snapshot is ignored
     * and leaves the previous display in place.
     */
    public void update(AppState.Snapshot state, boolean sharing) {
        if (state == null) return;
        lastState = state;
        configuredSharing = sharing;
        // While running, the snapshot's own mode wins over the caller's flag. configuredSharing
        // keeps the caller's value so refresh can pass it again.
        sharing = state.running ? state.sharing : sharing;
        List<SatelliteSummary.Observation> observations = new ArrayList<>();
        for (AppState.Satellite satellite : state.satellites) {
            // Null entries are skipped. Aggregation is left to SatelliteSummary, which per the
            // footnote merges multi-band reports of one satellite.
            if (satellite == null) continue;
            observations.add(new SatelliteSummary.Observation(
                    satellite.svid, satellite.constellation, satellite.azimuth,
                    satellite.elevation, satellite.cn0, satellite.used));
        }
        SatelliteSummary summary = SatelliteSummary.aggregate(observations);
        // When this is false, every count shows a dash and no rows are listed, even if the
        // snapshot holds satellites.
        boolean visible = reportAvailable(state, sharing);

        // The source label shows test mode first, then local or sender GNSS depending on the
        // effective sharing mode.
        sourceLabel.setText(state.testLocation ? "测试定位"
                : sharing ? "本机 GNSS" : "发送端 GNSS");
        accuracyLabel.setText(accuracyText(state));
        // Amber marks accuracy that is from a test fix or is estimated; teal marks accuracy the
        // fix reported itself.
        accuracyLabel.setTextColor(state.testLocation || accuracyEstimated(state.location)
                ? AMBER : TEAL);
        usedCount.setText(visible ? Integer.toString(summary.used) : "—");
        totalCount.setText(visible ? Integer.toString(summary.total) : "—");
        usedCount.setContentDescription(visible ? "可用 " + summary.used + " 颗，参与定位" : "可用数量尚未采集");
        totalCount.setContentDescription(visible ? "搜索 " + summary.total + " 颗，按星座与编号去重" : "搜索数量尚未采集");
        // The state branches are checked in order: test mode, not running, report visible, then
        // waiting. Each branch also sets the empty-list label that the plots and rows show.
        int dataState = MUTED;
        if (state.testLocation) {
            stateLabel.setText("测试定位");
            scopeLabel.setText("当前正在模拟深圳火车站位置；测试不提供真实卫星报告。");
            emptyLabel = "测试定位不采集卫星";
            dataState = AMBER;
        } else if (!state.running) {
            stateLabel.setText("尚未采集");
            scopeLabel.setText(sharing
                    ? "共享尚未启动；启动「共享 GPS」后显示本机卫星。"
                    : "接收尚未启动；连接发送端后同步其卫星报告。");
            emptyLabel = sharing ? "启动共享后采集卫星" : "启动接收后同步发送端卫星";
        } else if (visible) {
            // Locally, a fix must be a fresh, unmocked fix from the gps provider. For a sender,
            // any fresh fix that is not estimated counts. Either way, the state shows as
            // positioned only if at least one satellite is used.
            boolean hasRealGps = sharing ? freshRealGps(state.location)
                    : freshLocation(state) && !estimated(state.location);
            if (hasRealGps && summary.used > 0) {
                stateLabel.setText(sharing ? "定位正常" : "发送端定位");
                dataState = TEAL;
            } else if (freshLocation(state) && estimated(state.location)) {
                stateLabel.setText("惯性推算");
                dataState = AMBER;
            } else {
                stateLabel.setText("正在搜星");
                dataState = BLUE;
            }
            scopeLabel.setText((sharing ? "本机 GNSS" : "发送端 GNSS")
                    + " · 卫星已去重 · 点选星座筛选");
            // The empty label hints at why a visible report can yield no rows: either the
            // used-only filter or the constellation filter.
            emptyLabel = config.usedOnly ? "当前没有参与定位的卫星"
                    : "当前星座没有卫星报告";
        } else {
            stateLabel.setText(sharing ? "等待卫星"
                    : state.peers.isEmpty() ? "等待连接" : "等待发送端");
            scopeLabel.setText(sharing
                    ? "正在等待本机卫星报告，请在开阔处保持定位开启。"
                    : "等待发送端完整 GNSS 报告；断连或超过 15 秒未更新时清空显示。"
                            + "旧版发送端需升级才能同步卫星。");
            emptyLabel = sharing ? "等待卫星数据" : "等待发送端卫星数据";
        }
        stateLabel.setTextColor(dataState);
        stateLabel.setContentDescription(stateLabel.getText() + "，" + scopeLabel.getText());
        // Keeps an open parameter dialog in step with the data. It is rewritten with the
        // satellite's new values, or closed once that satellite leaves the visible report.
        if (parameterDialog != null) {
            SatelliteSummary.Observation current = null;
            if (visible) {
                for (SatelliteSummary.Observation observation : summary.satellites) {
                    if (identity(observation) == parameterIdentity) { current = observation; break; }
                }
            }
            if (current == null) parameterDialog.dismiss();
            else parameterDialog.setMessage(parameterText(current));
        }

        updateConstellations(summary, visible);
        // Rows start from all aggregated satellites and drop those hidden by the used-only or
        // constellation filter. For example, with usedOnly on and constellation 1 (GPS), an unused
        // GPS satellite and a used GLONASS one are both dropped.
        List<SatelliteSummary.Observation> rows = new ArrayList<>();
        if (visible) {
            for (SatelliteSummary.Observation satellite : summary.satellites) {
                if (config.usedOnly && !satellite.used) continue;
                if (config.constellation != -1
                        && satellite.constellation != config.constellation) continue;
                rows.add(satellite);
            }
        }
        // Sorts by C/N₀ in the chosen direction, then by constellation id, then by svid, so ties
        // stay stable between updates. Two satellites at 35.0 dB-Hz, GPS (1) svid 5 and BeiDou (5)
        // svid 3, place GPS first.
        Collections.sort(rows, (a, b) -> {
            int strength = config.strengthDescending
                    ? Float.compare(b.cn0, a.cn0) : Float.compare(a.cn0, b.cn0);
            if (strength != 0) return strength;
            int type = Integer.compare(a.constellation, b.constellation);
            return type != 0 ? type : Integer.compare(a.svid, b.svid);
        });
        // Saved for openFullscreen, which draws these same rows when the dialog opens later.
        displayed = rows;
        syncControls();
        // Shown as rows displayed over the deduplicated total, for example 7 of 23 when a filter
        // is on.
        detailSummary.setText(visible ? "显示 " + rows.size() + " / " + summary.total
                + " · 实心参与定位，空心未参与" : "等待报告 · 实心参与定位，空心未参与");
        // The plots are redrawn only when a satellite field or the empty label changes, since
        // repeated identical snapshots would otherwise redraw them for nothing.
        String nextPlot = plotKey(rows, emptyLabel);
        if (!nextPlot.equals(plotKey)) {
            plotKey = nextPlot;
            earth.update(rows, emptyLabel);
            sky.update(rows, emptyLabel);
            if (fullEarth != null) fullEarth.update(rows, emptyLabel);
            if (fullSky != null) fullSky.update(rows, emptyLabel);
        }
        // The fullscreen subtitle is built from the labels set above, so it has to be written
        // after them.
        if (fullState != null) fullState.setText(stateLabel.getText() + " · " + accuracyLabel.getText());
        updateRows(rows, summary.satellites, visible);
    }

    /**
     * Replays the last snapshot so a changed Config takes effect without waiting for new data. It
     * does nothing before the first update.
     */
    private void refresh() {
        if (lastState != null) update(lastState, configuredSharing);
    }

    private void updateConstellations(SatelliteSummary summary, boolean visible) {
        List<Integer> ids = new ArrayList<>();
        for (int id : SatelliteSummary.displayOrder()) {
            boolean primary = id == GnssStatus.CONSTELLATION_BEIDOU
                    || id == GnssStatus.CONSTELLATION_GPS || id == GnssStatus.CONSTELLATION_GLONASS
                    || id == GnssStatus.CONSTELLATION_GALILEO;
            // The four primary constellations always get tiles. Others get one only while the
            // report is visible and they have at least one satellite, so QZSS, for example,
            // appears and disappears with its reports.
            if (primary || (visible && summary.total(id) > 0)) ids.add(id);
        }
        float fontScale = getResources().getConfiguration().fontScale;
        // Before the first layout, getWidth() is 0, so the screen-based estimate is used instead.
        // That estimate uses the same rule as the constructor.
        int usableDp = getWidth() > 0
                ? Math.round(getWidth() / getResources().getDisplayMetrics().density)
                : Math.min(760, getResources().getConfiguration().screenWidthDp) - 28;
        // Four columns need at least 352 dp and a font scale up to 1.15; otherwise two. Above 1.7×
        // on a view narrower than 380 dp, a single column is used.
        int columns = usableDp >= 352 && fontScale <= 1.15f ? 4 : 2;
        if (fontScale > 1.7f && usableDp < 380) columns = 1;
        // The tiles are rebuilt only when the set of ids or the column count changes. Ordinary
        // updates just rewrite texts on the existing views.
        String nextKey = ids.toString() + ":" + columns;
        if (!nextKey.equals(gridKey)) {
            gridKey = nextKey;
            constellationGrid.removeAllViews();
            constellationCounts.clear();
            constellationTiles.clear();
            // Lays the ids out row by row. For example, five ids in four columns give a row of
            // four tiles, then one tile plus three blank spacers, so every tile keeps the same
            // width.
            for (int offset = 0; offset < ids.size(); offset += columns) {
                LinearLayout row = horizontal();
                row.setBaselineAligned(false);
                for (int column = 0; column < columns; column++) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                    if (column > 0) params.leftMargin = dp(7);
                    int index = offset + column;
                    if (index >= ids.size()) {
                        View spacer = new View(activity);
                        row.addView(spacer, params);
                        continue;
                    }
                    int id = ids.get(index);
                    LinearLayout tile = vertical();
                    tile.setTag("sat-constellation-" + id);
                    tile.setPadding(dp(9), dp(8), dp(7), dp(8));
                    tile.setMinimumHeight(dp(66));
                    tile.setClickable(true);
                    tile.setFocusable(true);
                    tile.setOnClickListener(v -> {
                        // Tapping the selected tile clears the filter; tapping another tile
                        // selects that constellation.
                        config.constellation = config.constellation == id ? -1 : id;
                        refresh();
                    });
                    LinearLayout top = horizontal();
                    top.setGravity(Gravity.CENTER_VERTICAL);
                    top.addView(dot(SatelliteSummary.color(id), true, 7));
                    TextView name = text(shortName(id), 12, SatelliteSummary.color(id), true);
                    LinearLayout.LayoutParams nameParams =
                            new LinearLayout.LayoutParams(-2, -2);
                    nameParams.leftMargin = dp(5);
                    top.addView(name, nameParams);
                    tile.addView(top);
                    // Count text is smaller in the four-column layout so the used/total pair stays
                    // on one line.
                    TextView count = text("— / —", columns == 4 ? 16 : 18, TEXT, true);
                    count.setSingleLine(true);
                    count.setTag("sat-count-" + id);
                    tile.addView(count, space(5));
                    tile.addView(text("可用 / 搜索", 9, MUTED, false), space(3));
                    constellationCounts.put(id, count);
                    constellationTiles.put(id, tile);
                    row.addView(tile, params);
                }
                constellationGrid.addView(row, space(offset == 0 ? 0 : 7));
            }
        }
        // Each id here has a count label and a tile, because the grid was built from this same
        // list under the same key.
        for (int id : ids) {
            String next = visible ? summary.used(id) + " / " + summary.total(id) : "— / —";
            constellationCounts.get(id).setText(next);
            constellationCounts.get(id).setContentDescription(
                    SatelliteSummary.name(id) + "，" + next + "，可用与搜索数量");
            LinearLayout tile = constellationTiles.get(id);
            boolean selected = config.constellation == id;
            // A new background is only made for new tiles or when the selection flips, which
            // avoids allocating drawables on every update.
            if (tile.getBackground() == null || tile.isSelected() != selected) {
                tile.setBackground(shape(selected ? 0xff14304a : CARD, 14,
                        selected ? SatelliteSummary.color(id) : BORDER));
            }
            tile.setSelected(selected);
            tile.setContentDescription(SatelliteSummary.name(id) + "，"
                    + (visible ? "可用 " + summary.used(id) + "，搜索 " + summary.total(id) : "尚未采集")
                    + (selected ? "，已筛选，再次点击显示全部" : "，点击筛选该星座"));
        }
    }

    /**
     * Brings the row container in line with the new list while reusing views. It prunes the cache,
     * binds the rows, removes unwanted children and then fixes the order.
     */
    private void updateRows(List<SatelliteSummary.Observation> rows,
            List<SatelliteSummary.Observation> all, boolean visible) {
        Set<Long> retained = new HashSet<>();
        for (SatelliteSummary.Observation observation : all) retained.add(identity(observation));
        // Cache entries are pruned against every aggregated satellite, not just the filtered rows.
        // Turning a filter off again therefore reuses the views it hid.
        rowCache.keySet().retainAll(retained);
        List<SatelliteRow> ordered = new ArrayList<>();
        for (SatelliteSummary.Observation observation : rows) {
            long id = identity(observation);
            SatelliteRow row = rowCache.get(id);
            if (row == null) {
                row = new SatelliteRow();
                rowCache.put(id, row);
            }
            row.bind(observation);
            ordered.add(row);
        }
        Set<View> displayedRows = new HashSet<>(ordered);
        // Walks the children backwards so removing one does not shift the indexes still to be
        // checked.
        for (int index = this.rows.getChildCount() - 1; index >= 0; index--) {
            if (!displayedRows.contains(this.rows.getChildAt(index))) this.rows.removeViewAt(index);
        }
        for (int index = 0; index < ordered.size(); index++) {
            SatelliteRow row = ordered.get(index);
            // Only rows that are missing or at the wrong index are moved. A view that is already
            // attached elsewhere in the list is detached first, because a child cannot be added
            // twice.
            if (index >= this.rows.getChildCount() || this.rows.getChildAt(index) != row) {
                if (row.getParent() == this.rows) this.rows.removeView(row);
                this.rows.addView(row, index, new LinearLayout.LayoutParams(-1, -2));
            }
        }
        // The empty hint shows only when no rows remain. While the report is visible it also
        // suggests clearing the filters.
        rowsEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        rowsEmpty.setText(visible ? emptyLabel + "\n可关闭筛选或选择全部星座" : emptyLabel);
    }

    /**
     * Opens the detail dialog for a tapped row. Any previous dialog is dismissed first, and the
     * satellite's identity is stored so update can refresh or close the dialog.
     */
    private void showParameters(SatelliteSummary.Observation observation) {
        if (observation == null || activity.isFinishing()) return;
        if (parameterDialog != null) parameterDialog.dismiss();
        parameterIdentity = identity(observation);
        parameterDialog = new AlertDialog.Builder(activity)
                .setTitle(SatelliteSummary.name(observation.constellation)
                        + " · " + EarthView.satelliteId(observation))
                .setMessage(parameterText(observation))
                .setPositiveButton("关闭", null)
                .create();
        // Clearing both fields on dismiss tells update that there is no dialog left to sync.
        parameterDialog.setOnDismissListener(dialog -> {
            parameterDialog = null;
            parameterIdentity = Long.MIN_VALUE;
        });
        parameterDialog.show();
    }

    /**
     * Builds the dialog text from one observation. An out-of-range angle shows as a dash, and the
     * source line follows whether the last snapshot holds remote reports.
     */
    private String parameterText(SatelliteSummary.Observation observation) {
        return "卫星编号：" + observation.svid
                + "\n参与定位：" + (observation.used ? "是" : "否")
                + "\n信号 C/N₀：" + String.format(Locale.US, "%.1f dB-Hz", observation.cn0)
                + "\n方位角：" + angle(observation.azimuth, 360)
                + "\n仰角：" + angle(observation.elevation, 90)
                + "\n\n来源：" + (lastState != null && lastState.satellitesRemote
                ? "发送端 GNSS 同步报告" : "本机系统 GNSS 报告")
                + "。同星多频已合并，信号取最强值。";
    }

    /**
     * Opens at most one fullscreen dialog, and never while the activity is finishing or destroyed.
     */
    private void openFullscreen() {
        if (fullscreen != null || activity.isFinishing() || activity.isDestroyed()) return;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = vertical();
        root.setBackgroundColor(BG);
        root.setPadding(dp(12), dp(8), dp(12), dp(10));
        LinearLayout header = horizontal();
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout title = vertical();
        title.addView(text("卫星视图", 19, TEXT, true));
        fullState = text(stateLabel.getText() + " · " + accuracyLabel.getText(), 12, MUTED, false);
        title.addView(fullState, space(3));
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
        ImageButton close = iconButton(R.drawable.ic_fullscreen_exit, "退出全屏");
        close.setTag("sat-fullscreen-close");
        close.setOnClickListener(v -> dialog.dismiss());
        header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(header);
        FrameLayout mapFrame = new FrameLayout(activity);
        fullEarth = new EarthView(activity);
        fullEarth.setTag("sat-earth-fullscreen");
        fullSky = new SkyView(activity);
        fullSky.setTag("sat-sky-fullscreen");
        mapFrame.addView(fullEarth, new FrameLayout.LayoutParams(-1, -1));
        mapFrame.addView(fullSky, new FrameLayout.LayoutParams(-1, -1));
        root.addView(mapFrame, new LinearLayout.LayoutParams(-1, 0, 1f));
        TextView note = text("实心：参与定位 · 空心：未参与定位\n颜色对应星座；地球为示意，天空图按真实方位与仰角绘制。", 11, MUTED, false);
        note.setGravity(Gravity.CENTER);
        root.addView(note, space(3));
        LinearLayout modes = horizontal();
        fullEarthButton = modeButton("地球", R.drawable.ic_language, "sat-fullscreen-mode-earth", false);
        fullSkyButton = modeButton("天空图", R.drawable.ic_satellite, "sat-fullscreen-mode-sky", true);
        modes.addView(fullEarthButton, new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout.LayoutParams fullSkyParams =
                new LinearLayout.LayoutParams(0, -2, 1f);
        fullSkyParams.leftMargin = dp(8);
        modes.addView(fullSkyButton, fullSkyParams);
        root.addView(modes, space(8));
        dialog.setContentView(root);
        // Dropping the fullscreen references on dismiss makes update and syncControls skip them
        // until the next open.
        dialog.setOnDismissListener(dismissed -> {
            fullscreen = null;
            fullEarth = null;
            fullSky = null;
            fullEarthButton = null;
            fullSkyButton = null;
            fullState = null;
        });
        fullscreen = dialog;
        // The new views are filled from the rows last displayed, since no update may come before
        // the user looks.
        fullEarth.update(displayed, emptyLabel);
        fullSky.update(displayed, emptyLabel);
        syncControls();
        dialog.show();
        // The window is made full size and transparent only after show(), once the dialog has its
        // window.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(-1, -1);
            window.setStatusBarColor(BG);
            window.setNavigationBarColor(BG);
        }
    }

    /**
     * Applies Config to every control: plot visibility, mode button styles, sort label, the
     * filter-reset button and the switch. It covers the fullscreen set whenever it is open.
     */
    private void syncControls() {
        earth.setVisibility(config.skyMode ? GONE : VISIBLE);
        sky.setVisibility(config.skyMode ? VISIBLE : GONE);
        styleMode(earthButton, !config.skyMode);
        styleMode(skyButton, config.skyMode);
        if (fullEarth != null) {
            fullEarth.setVisibility(config.skyMode ? GONE : VISIBLE);
            fullSky.setVisibility(config.skyMode ? VISIBLE : GONE);
            styleMode(fullEarthButton, !config.skyMode);
            styleMode(fullSkyButton, config.skyMode);
        }
        sortLabel.setText(config.strengthDescending ? "信号强度 ↓" : "信号强度 ↑");
        sortLabel.setContentDescription(config.strengthDescending
                ? "信号强度从高到低，点击改为从低到高" : "信号强度从低到高，点击改为从高到低");
        allButton.setText(config.constellation == -1 ? "全部星座"
                : SatelliteSummary.name(config.constellation) + " · 显示全部");
        allButton.setVisibility(config.constellation == -1 ? GONE : VISIBLE);
        allButton.setSelected(config.constellation == -1);
        // The guard is raised around setChecked because a programmatic change also fires the
        // listener.
        syncingSwitch = true;
        usedSwitch.setChecked(config.usedOnly);
        syncingSwitch = false;
    }

    /**
     * Dismisses any open dialog. It is called on detach so no dialog outlives the page's window.
     */
    public void close() {
        if (fullscreen != null) fullscreen.dismiss();
        if (parameterDialog != null) parameterDialog.dismiss();
    }

    @Override
    protected void onDetachedFromWindow() {
        close();
        super.onDetachedFromWindow();
    }

    /**
     * Creates a map-mode toggle. Tapping it sets skyMode and restyles controls without replaying
     * data, since both plots already hold the same rows.
     */
    private TextView modeButton(String label, int icon, String tag, boolean sky) {
        TextView button = action(label, tag, () -> {
            config.skyMode = sky;
            syncControls();
        });
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(44));
        Drawable drawable = activity.getDrawable(icon);
        if (drawable != null) {
            // mutate() gives this button its own drawable state, so the tint does not change other
            // users of the same resource.
            drawable = drawable.mutate();
            drawable.setTint(0xffb9d8f7);
            drawable.setBounds(0, 0, dp(18), dp(18));
            button.setCompoundDrawables(drawable, null, null, null);
            button.setCompoundDrawablePadding(dp(6));
        }
        return button;
    }

    /**
     * Maps a constellation to its flag drawable. It returns 0 for any other constellation, which
     * bind uses to hide the flag.
     */
    private static int flagResource(int constellation) {
        switch (constellation) {
            case GnssStatus.CONSTELLATION_GPS: return R.drawable.flag_us;
            case GnssStatus.CONSTELLATION_BEIDOU: return R.drawable.flag_cn;
            case GnssStatus.CONSTELLATION_GLONASS: return R.drawable.flag_ru;
            case GnssStatus.CONSTELLATION_GALILEO: return R.drawable.flag_eu;
            case GnssStatus.CONSTELLATION_QZSS: return R.drawable.flag_jp;
            case GnssStatus.CONSTELLATION_IRNSS: return R.drawable.flag_in;
            default: return 0;
        }
    }

    /**
     * A null button is skipped, which covers the fullscreen buttons while that dialog is closed.
     */
    private void styleMode(TextView button, boolean selected) {
        if (button == null) return;
        button.setSelected(selected);
        button.setTextColor(selected ? TEXT : MUTED);
        button.setBackground(shape(selected ? 0xff185fb5 : 0xff0a1424, 22,
                selected ? 0xff2b7dca : BORDER));
        button.setContentDescription(button.getText() + (selected ? "，已选中" : "，点击切换"));
    }

    private TextView action(String label, String tag, Runnable onClick) {
        TextView view = text(label, 12, BLUE, true);
        view.setPadding(dp(8), dp(6), dp(8), dp(6));
        view.setMinHeight(dp(44));
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setClickable(true);
        view.setFocusable(true);
        view.setTag(tag);
        view.setOnClickListener(v -> onClick.run());
        return view;
    }

    private ImageButton iconButton(int drawable, String description) {
        ImageButton button = new ImageButton(activity);
        button.setImageResource(drawable);
        button.setImageTintList(ColorStateList.valueOf(0xffa4c4e5));
        button.setPadding(dp(10), dp(10), dp(10), dp(10));
        button.setBackground(shape(0x660a1424, 12, Color.TRANSPARENT));
        button.setContentDescription(description);
        return button;
    }

    /**
     * Fixed-size coloured dot, hidden from accessibility because the text beside it already names
     * the constellation.
     */
    private View dot(int color, boolean filled, int diameter) {
        View view = new View(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(diameter), dp(diameter));
        view.setLayoutParams(params);
        view.setBackground(circle(color, filled));
        view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /**
     * A filled dot marks a used satellite. An unused one gets only a coloured ring over the card
     * colour.
     */
    private GradientDrawable circle(int color, boolean filled) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(filled ? color : CARD);
        drawable.setStroke(dp(1), color);
        return drawable;
    }

    /**
     * Rounded card background with a 1 dp border; radius and border width are given in dp.
     */
    private GradientDrawable shape(int fill, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(VERTICAL);
        return layout;
    }

    private LinearLayout horizontal() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(HORIZONTAL);
        return layout;
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private LinearLayout.LayoutParams space(int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topDp);
        return params;
    }

    /**
     * Converts dp to pixels with rounding. At density 2.75, 7 dp becomes 19.25, which rounds to 19
     * px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * GLONASS and Galileo get three-letter names so tile headers fit. Every other constellation
     * uses its full name.
     */
    private static String shortName(int constellation) {
        if (constellation == GnssStatus.CONSTELLATION_GLONASS) return "GLO";
        if (constellation == GnssStatus.CONSTELLATION_GALILEO) return "GAL";
        return SatelliteSummary.name(constellation);
    }

    /**
     * Packs the constellation into the high 32 bits and the svid into the low 32. For example,
     * constellation 5 with svid 12 gives 21474836492. The mask stops a negative svid from filling
     * the high bits.
     */
    private static long identity(SatelliteSummary.Observation observation) {
        return ((long) observation.constellation << 32) | (observation.svid & 0xffffffffL);
    }

    /**
     * Formats an angle with no decimals, and only when it is finite and inside 0..max. For
     * example, 359.6 gives 360°, while -1 or NaN gives a dash.
     */
    private static String angle(float value, int max) {
        return Float.isFinite(value) && value >= 0f && value <= max
                ? String.format(Locale.US, "%.0f°", value) : "—";
    }

    /**
     * A fix counts as fresh when its elapsed-realtime stamp is set and between 0 and 10 s old
     * (10,000,000,000 ns).
     */
    private static boolean fresh(Location location) {
        if (location == null || location.getElapsedRealtimeNanos() <= 0L) return false;
        long age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        return age >= 0L && age <= 10_000_000_000L;
    }

    /**
     * Needs both a wall-clock last fix no more than 10 s old and a fresh Location. Any null or
     * idle state returns false.
     */
    static boolean freshLocation(AppState.Snapshot state) {
        if (state == null || !state.running || state.lastFixAt <= 0L) return false;
        long wallAge = System.currentTimeMillis() - state.lastFixAt;
        return wallAge >= 0L && wallAge <= 10_000L && fresh(state.location);
    }

    /** Satellite rows are an exclusive local-or-peer dataset bounded to 15 seconds. */
    static boolean reportAvailable(AppState.Snapshot state, boolean sharing) {
        // A report must match the effective mode: when satellitesRemote equals sharing, the report
        // is from the wrong side and is rejected. For example, remote reports are ignored while
        // sharing locally. A report must also be no more than 15,000 ms old by wall clock.
        if (state == null || !state.running || state.testLocation
                || !state.satelliteReportsAvailable
                || state.satellitesRemote == sharing || state.lastSatelliteAt <= 0L) return false;
        long wallAge = System.currentTimeMillis() - state.lastSatelliteAt;
        return wallAge >= 0L && wallAge <= 15_000L;
    }

    /**
     * Picks the prefix first: test, estimated or plain. The value is appended only for a fresh fix
     * with a finite, positive accuracy, otherwise a dash. A null state is safe because
     * freshLocation fails before location is read.
     */
    static String accuracyText(AppState.Snapshot state) {
        String prefix = state != null && state.testLocation ? "测试参数精度"
                : state != null && accuracyEstimated(state.location) ? "估算精度" : "精度";
        return freshLocation(state) && state.location.hasAccuracy()
                && Float.isFinite(state.location.getAccuracy())
                && state.location.getAccuracy() > 0f
                ? prefix + String.format(Locale.US, " ±%.1f m", state.location.getAccuracy())
                : prefix + " —";
    }

    /**
     * Estimated fixes always count. A relayed fix, recognised by the remote-gps provider or the
     * remote extra, also counts unless its extras mark the accuracy as reported by the sender.
     */
    static boolean accuracyEstimated(Location location) {
        if (estimated(location)) return true;
        if (location == null) return false;
        boolean remote = "remote-gps".equals(location.getProvider())
                || (location.getExtras() != null
                && location.getExtras().getBoolean(RootBridgeProtocol.EXTRA_REMOTE, false));
        return remote && (location.getExtras() == null
                || !location.getExtras().getBoolean("tallerenAccuracyReported", false));
    }

    /**
     * True only when the extras carry the estimated flag set to true. A null location or missing
     * extras give false.
     */
    private static boolean estimated(Location location) {
        return location != null && location.getExtras() != null
                && location.getExtras().getBoolean(RootBridgeProtocol.EXTRA_ESTIMATED, false);
    }

    /** A fresh fix from the local GPS provider that is neither estimated, mocked nor relayed. */
    private static boolean freshRealGps(Location location) {
        // Missing extras count as not remote, so a plain local gps fix with no bundle still
        // qualifies.
        return fresh(location) && "gps".equals(location.getProvider()) && !estimated(location)
                && !location.isFromMockProvider() && (location.getExtras() == null
                || !location.getExtras().getBoolean(RootBridgeProtocol.EXTRA_REMOTE, false));
    }

    /**
     * Concatenates the empty label with every field of each row in display order. Any change to a
     * value, to the order or to the label yields a different key.
     */
    private static String plotKey(List<SatelliteSummary.Observation> rows, String empty) {
        StringBuilder key = new StringBuilder(empty);
        for (SatelliteSummary.Observation row : rows) {
            key.append('|').append(row.constellation).append(':').append(row.svid)
                    .append(':').append(row.azimuth).append(':').append(row.elevation)
                    .append(':').append(row.cn0).append(':').append(row.used);
        }
        return key.toString();
    }

    /**
     * One reusable detail row. Its layout is fixed at construction, while bind rewrites every
     * field for whichever observation it now shows.
     */
    private final class SatelliteRow extends LinearLayout {
        SatelliteSummary.Observation observation;
        final TextView id, angles, signal;
        final ProgressBar bar;
        final View marker;
        final ImageView flag;
        SatelliteRow() {
            super(SatellitePage.this.activity);
            setOrientation(VERTICAL);
            setClickable(true);
            setFocusable(true);
            View top = new View(SatellitePage.this.activity);
            top.setBackgroundColor(0xff1c3046);
            addView(top, new LinearLayout.LayoutParams(-1, dp(1)));
            LinearLayout body = vertical();
            body.setPadding(dp(12), dp(8), dp(10), dp(8));
            LinearLayout upper = horizontal();
            upper.setGravity(Gravity.CENTER_VERTICAL);
            flag = new ImageView(SatellitePage.this.activity);
            flag.setScaleType(ImageView.ScaleType.FIT_CENTER);
            flag.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams flagParams = new LinearLayout.LayoutParams(
                    dp(24), dp(18));
            flagParams.rightMargin = dp(8);
            upper.addView(flag, flagParams);
            marker = dot(TEAL, true, 9);
            upper.addView(marker);
            id = text("", 15, TEXT, true);
            id.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            LinearLayout.LayoutParams idParams =
                    new LinearLayout.LayoutParams(-2, -2);
            idParams.leftMargin = dp(7);
            idParams.rightMargin = dp(10);
            upper.addView(id, idParams);
            angles = text("", 10, MUTED, false);
            // Like the constructor's width rule, but using the page's measured width when laid
            // out. The choice is made once per row, because cached rows are not rebuilt.
            int availableDp = SatellitePage.this.getWidth() > 0
                    ? Math.round(SatellitePage.this.getWidth()
                    / getResources().getDisplayMetrics().density)
                    : Math.min(760, getResources().getConfiguration().screenWidthDp) - 28;
            // On narrow or large-font screens, a flexible blank view keeps the signal value at the
            // right edge, and the angles move below.
            boolean anglesOnLine = availableDp >= 340
                    && getResources().getConfiguration().fontScale <= 1.15f;
            if (anglesOnLine) {
                upper.addView(angles, new LinearLayout.LayoutParams(0, -2, 1f));
            } else {
                upper.addView(new View(SatellitePage.this.activity),
                        new LinearLayout.LayoutParams(0, 1, 1f));
            }
            signal = text("", 15, TEAL, true);
            signal.setGravity(Gravity.END);
            LinearLayout.LayoutParams signalParams =
                    new LinearLayout.LayoutParams(-2, -2);
            signalParams.leftMargin = dp(5);
            upper.addView(signal, signalParams);
            ImageView chevron = new ImageView(SatellitePage.this.activity);
            chevron.setImageResource(R.drawable.ic_chevron_right);
            chevron.setImageTintList(ColorStateList.valueOf(MUTED));
            chevron.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(
                    dp(18), dp(18));
            chevronParams.leftMargin = dp(6);
            upper.addView(chevron, chevronParams);
            body.addView(upper);
            if (!anglesOnLine) body.addView(angles, SatellitePage.this.space(6));
            bar = new ProgressBar(SatellitePage.this.activity, null,
                    android.R.attr.progressBarStyleHorizontal);
            bar.setIndeterminate(false);
            // The range 0..600 gives 0.1 dB-Hz steps over the 0–60 dB-Hz scale named in the
            // footnote.
            bar.setMax(600);
            bar.setProgressTintList(ColorStateList.valueOf(TEAL));
            bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xff23374b));
            bar.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                    -1, dp(4));
            barParams.topMargin = dp(5);
            barParams.leftMargin = dp(16);
            barParams.rightMargin = dp(24);
            body.addView(bar, barParams);
            addView(body);
            // The listener reads the field at click time, so a reused row opens the dialog for the
            // observation it was last bound to.
            setOnClickListener(v -> SatellitePage.this.showParameters(observation));
        }

        void bind(SatelliteSummary.Observation value) {
            observation = value;
            // The tag is updated on every bind because a cached row may now show a different
            // satellite.
            setTag("sat-row-" + value.constellation + "-" + value.svid);
            // Flags exist only for the six constellations mapped above. Others hide the image so
            // the row keeps its spacing.
            int flagResource = flagResource(value.constellation);
            flag.setVisibility(flagResource == 0 ? GONE : VISIBLE);
            if (flagResource != 0) flag.setImageResource(flagResource);
            id.setText(EarthView.satelliteId(value));
            // A fresh circle is made each bind, since the colour and fill change with
            // constellation and used state.
            marker.setBackground(circle(SatelliteSummary.color(value.constellation), value.used));
            angles.setText("方位 " + angle(value.azimuth, 360) + " · 仰角 " + angle(value.elevation, 90));
            signal.setText(String.format(Locale.US, "%.0f", value.cn0) + " dB-Hz");
            signal.setTextColor(value.used ? TEAL : 0xff9eb7ca);
            // C/N₀ is scaled by 10 and capped at the bar's 600. For example, 42.37 dB-Hz gives
            // 424, and 75 dB-Hz gives 600.
            bar.setProgress(Math.min(600, Math.round(value.cn0 * 10f)));
            bar.setProgressTintList(ColorStateList.valueOf(value.used ? TEAL : 0xff568caa));
            setContentDescription(SatelliteSummary.name(value.constellation)
                    + "，编号 " + value.svid + "，" + (value.used ? "参与定位" : "未参与定位")
                    + "，信号 " + String.format(Locale.US, "%.1f", value.cn0)
                    + " dB-Hz，方位 " + angle(value.azimuth, 360)
                    + "，仰角 " + angle(value.elevation, 90) + "，点击查看参数");
        }
    }
}
