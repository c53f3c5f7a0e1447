/*
 * Settings screen built entirely in code, which lets the user choose which calendar sources the
 * widgets show, plus the auto-sync and hide-titles options. State is read from Today.prefs once in
 * onCreate and then held in fields that the checkboxes change in memory. Only save() writes those
 * fields back and calls Today.update. Each onResume rebuilds the screen. The source list is read
 * on Today.serial and posted back to the UI thread, where the generation counter drops results
 * from an older build.
 */
package kr.velteren.calendar.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Settings extends Activity {
    private static final int GREEN = 0xff11675e, INK = 0xff132e2b, MUTED = 0xff49625f;
    private LinearLayout body;
    private Set<String> selected;
    private int generation;
    private boolean autoSync, hide;

    /**
     * Converts dp to pixels by rounding, so with density 2.75, dp(20) = round(55.0) = 55.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * -1/-2 are MATCH_PARENT/WRAP_CONTENT; views are appended to body, so on-screen order is
     * exactly call order within screen().
     */
    private void add(View v, int top) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1,-2); p.topMargin=dp(top); body.addView(v,p); }
    private TextView label(String s, int sp, int color, boolean bold, int top) { TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); if(bold) t.setTypeface(Typeface.DEFAULT_BOLD); t.setLineSpacing(dp(2),1.04f); add(t,top); return t; }
    private Button action(String text, boolean primary, View.OnClickListener click) { Button b=new Button(this); b.setText(text); b.setTextSize(15); b.setAllCaps(false); b.setTextColor(primary?Color.WHITE:GREEN); b.setMinHeight(dp(53)); b.setBackgroundTintList(ColorStateList.valueOf(primary?GREEN:0xffe4f2ef)); b.setOnClickListener(click); add(b,7); return b; }
    private CheckBox check(String text, boolean checked) { CheckBox c=new CheckBox(this); c.setText(text); c.setChecked(checked); c.setTextColor(INK); c.setTextSize(16); c.setPadding(dp(9),dp(4),0,dp(4)); c.setMinHeight(dp(46)); c.setButtonTintList(ColorStateList.valueOf(GREEN)); add(c,0); return c; }
    /**
     * FLAG_SECURE keeps this window out of screenshots and the recent-apps preview, since it lists
     * calendar names.
     */
    @Override protected void onCreate(Bundle b) { super.onCreate(b); getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // Pads the ScrollView by the system window insets so the first and last rows are not
        // hidden under the status or navigation bars.
        ScrollView s=new ScrollView(this); s.setBackgroundColor(0xfff7fbfa); body=new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(20),dp(25),dp(20),dp(36)); s.addView(body); s.setOnApplyWindowInsetsListener((v,i)->{v.setPadding(i.getSystemWindowInsetLeft(),i.getSystemWindowInsetTop(),i.getSystemWindowInsetRight(),i.getSystemWindowInsetBottom());return i;}); setContentView(s);
        // Copies the stored set so that checkbox toggles change a separate set rather than the one
        // SharedPreferences returned; autoSync defaults to on and hide to off.
        selected=new HashSet<>(Today.prefs(this).getStringSet("sources", Collections.emptySet())); autoSync=Today.prefs(this).getBoolean("autoSync",true); hide=Today.prefs(this).getBoolean("hide",false); }
    /**
     * Rebuilding on every resume picks up a permission granted in system settings while this
     * screen was in the background.
     */
    @Override protected void onResume(){super.onResume(); screen(); Today.update(this);}
    /**
     * Each build takes a new generation number that the async callback below compares against, so
     * only the latest build adds rows.
     */
    private void screen(){ final int run=++generation; body.removeAllViews();
        label("픽셀캘린더", 15, GREEN,true,0); label("월간 · 오늘 일정 위젯", 26, INK,true,6);
        label("새 일정은 본인 계정의 기본 캘린더를 체크해야 보여요. 휴대폰에 변경이 도착하면 자동으로 갱신돼요. 바로 확인하려면 위젯의 ↻를 누르세요.",15,MUTED,false,9);
        label("웹에서 로그아웃해도 위젯은 계속 표시돼요. 다른 사람에게 휴대폰을 건네기 전에는 표시를 꺼 주세요.",14,0xff88401d,false,12);
        // Clears the selection and saves at once, then rebuilds so every checkbox shows unchecked.
        action("위젯 일정 표시 끄기", false, v->{selected.clear(); save(); screen();});
        // Without read permission only the permission controls are shown, and the method returns
        // before any source query is queued.
        if(!Today.allowed(this)){ label("캘린더 읽기 권한", 18, INK,true,20); label("일정 표시에는 읽기만 필요해요. 위젯에서 직접 저장할 때만 캘린더 쓰기를 요청해요.",14,MUTED,false,6);
            // Request code 12 is the one onRequestPermissionsResult reacts to.
            action("캘린더 읽기 허용", true,v->requestPermissions(new String[]{android.Manifest.permission.READ_CALENDAR},12));
            action("휴대폰 앱 설정 열기", false,v->startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+getPackageName()))));
            return; }
        TextView status=label("캘린더 확인 중…",18,INK,true,17);
        // A RuntimeException from Today.sources leaves list null, which the UI callback reports as
        // a read failure; ready is the effectively-final copy the lambda needs.
        Today.serial.execute(()->{ List<Today.Source> list=null; try{list=Today.sources(getApplicationContext());}catch(RuntimeException ignored){} List<Today.Source> ready=list; runOnUiThread(()->{
            // ignore results from a screen that has since been rebuilt or closed
            if(run!=generation||isFinishing()||isDestroyed()) return;
            // Refreshing calls screen(), which bumps generation, so a still-pending load from this
            // build is discarded.
            if(ready==null){status.setText("캘린더를 읽지 못했어요. 권한을 확인해 주세요."); return;} action("캘린더 목록 새로고침", false,v->{screen();Today.update(this);}); label("목록에 없다면 Google 캘린더 → ☰ → 설정 → 계정 아래 더보기 → 해당 캘린더 → 동기화를 켜세요. 숨김인 경우 휴대폰 캘린더에서도 표시를 켜야 일정이 보일 수 있어요.",14,MUTED,false,8);
            action("Google 캘린더 열기", false,v->{Intent i=getPackageManager().getLaunchIntentForPackage("com.google.android.calendar"); if(i!=null)startActivity(i);else toast("휴대폰에서 캘린더 앱을 열어 동기화를 확인하세요.");});
            // An account heading is added only when the account differs from the previous row, so
            // for sources with accounts a, a, b there are two headings. This assumes the list is
            // grouped by account. Toggling a box edits only the in-memory selection until save().
            if(ready.isEmpty()){status.setText("휴대폰에서 구글 캘린더 동기화와 표시 설정을 확인하세요.");return;} status.setText("표시할 캘린더"); String account=null; for(Today.Source o:ready){ if(!o.account.equals(account))label(o.account,13,GREEN,true,13); account=o.account; final Today.Source source=o; check(source.title+(source.primary?" · 기본 (새 일정)":"")+(source.visible?"":" · 숨김")+(source.synced?"":" · 동기화 꺼짐"),selected.contains(source.key)).setOnCheckedChangeListener((b,c)->{if(c)selected.add(source.key);else selected.remove(source.key);}); }
            // Like hide below, this only changes the field; the value is stored on the next
            // save().
            label("자동 갱신",17,INK,true,16); check("약 5분마다 Google 동기화 요청",autoSync).setOnCheckedChangeListener((b,c)->autoSync=c); label("휴대폰이 잠들어 있거나 절전 중이면 늦어질 수 있어요. 위젯의 확인 시각은 휴대폰 일정을 읽은 시각이에요.",14,MUTED,false,3);
            label("홈 화면 보호",17,INK,true,16); check("일정 제목 숨기기",hide).setOnCheckedChangeListener((b,c)->hide=c);
            // The pin buttons appear only when the launcher supports pin requests. Each button
            // refuses an empty selection, saves before pinning, and shows the manual-add hint when
            // requestPinAppWidget returns false.
            action("선택 저장",true,v->save()); AppWidgetManager manager=AppWidgetManager.getInstance(this); if(manager.isRequestPinAppWidgetSupported()){ action("저장하고 홈 화면에 월간 위젯 추가",false,v->{if(selected.isEmpty()){toast("캘린더를 먼저 선택하세요.");return;} save(); if(!manager.requestPinAppWidget(new ComponentName(this,Month.class),null,null)) toast("홈 화면을 길게 눌러 위젯에서 추가하세요.");}); action("저장하고 홈 화면에 오늘 위젯 추가",false,v->{if(selected.isEmpty()){toast("캘린더를 먼저 선택하세요.");return;} save(); if(!manager.requestPinAppWidget(new ComponentName(this,Today.class),null,null)) toast("홈 화면을 길게 눌러 위젯에서 추가하세요.");});} label("홈 화면의 빈 곳을 길게 누르고 위젯에서 ‘픽셀캘린더 월간’ 또는 ‘픽셀캘린더 위젯’을 찾아 추가할 수도 있어요. 같은 기기의 모든 픽셀캘린더 위젯에 이 설정이 적용돼요.",14,MUTED,false,9);
        });}); }
    private void toast(String s){Toast.makeText(this,s,Toast.LENGTH_SHORT).show();}
    /**
     * Stores a copy of the selection; apply() writes asynchronously, and Today.update then redraws
     * the widgets with the new values.
     */
    private void save(){ Today.prefs(this).edit().putStringSet("sources",new HashSet<>(selected)).putBoolean("hide",hide).putBoolean("autoSync",autoSync).apply(); Today.update(this); toast(selected.isEmpty()?"위젯 표시를 껐어요.":"위젯 설정을 저장했어요."); }
    /**
     * Rebuilds for code 12 whether or not permission was granted; screen() re-checks Today.allowed
     * itself.
     */
    @Override public void onRequestPermissionsResult(int r,String[] p,int[] g){super.onRequestPermissionsResult(r,p,g); if(r==12)screen();}
}
