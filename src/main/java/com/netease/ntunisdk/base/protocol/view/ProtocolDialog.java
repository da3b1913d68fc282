/*
 * Shows agreement text in a sized dialog, one page at a time, and reports whether the user
 * confirmed, accepted or rejected it. The caller sets the content, link spans and uid, then calls
 * show, which builds the views and registers ProtocolPreDrawListener. Once the text view is
 * measured, that listener creates page 1. Pages after that are cut lazily by createPageLayout as
 * nextPage moves forward and are cached in pageLayouts, so previousPage only reuses them.
 * pageStartOffset tracks where the shown page starts in the whole text, which lets openLinkAt map
 * a tap inside the page back to a URLSpan in content.
 */
package com.netease.ntunisdk.base.protocol.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.protocol.ProtocolManager;
import com.netease.ntunisdk.base.protocol.data.ProtocolI18n;

import java.util.ArrayList;

public final class ProtocolDialog implements View.OnClickListener
{
    private int currentPage;                             //当前所显示的页码
    Activity activity;
    private int pageCount;                               //页面总数
    TextPaint textPaint;
    private String uid;
    private WindowManager.LayoutParams dialogLayoutParams;   //dialog显示参数
    private Dialog dialog;
    private Spanned content;
    private int contentLength;
    /**
     * Cached page layouts in page order: index currentPage - 1 holds that page. The pre-draw
     * listener creates the list and createPageLayout appends to it, so pages must be created
     * strictly in order.
     */
    ArrayList<StaticLayout> pageLayouts;
    /**
     * Layout of the whole content at the view width. It is built on the first createPageLayout
     * call and used only to find the character offset where each page's last line ends.
     */
    private StaticLayout wholeLayout;
    private int shownCharPos;         //已经显示的最后一个字符位置
    private int pageStartOffset;      //当前页开始偏移
    private TextView pageText;
    ImageView leftButton;
    ImageView rightButton;
    ProtocolContentView contentView;
    private URLSpan[] urlSpans;
    /**
     * False once hasUnshownText finds no text after the pages built so far; the right arrow is
     * then hidden.
     */
    boolean hasMoreText;
    int textViewWidth;
    int textViewHeight;
    private boolean confirmOnly;
    private ProtocolManager protocolManager;

    /**
     * Reset by show and set by the pre-draw listener on its first run, so measuring and building
     * page 1 happen once per show.
     */
    boolean measured = false;
    /**
     * Lines per page derived from the measured view height; 0 until createPageLayout computes it.
     */
    private int linesPerPage = 0;

    public ProtocolDialog(Activity activity, ProtocolManager protocolManager){

        this.activity = activity;
        this.protocolManager = protocolManager;
    }

    public final void setUid(String uid){
        this.uid = uid;
    }

    public final void setUrlSpans(URLSpan[] urlSpans){
        this.urlSpans = urlSpans;
    }

    public final void setContent(final Spanned content){
        this.content = content;
    }

    /**
     * Returns without building anything when content is empty, which is also the state after
     * release until setContent is called again. Otherwise it resets all paging state, builds the
     * views and shows the dialog, leaving pagination to the pre-draw listener.
     */
    public final void show(boolean confirmOnly){

        this.confirmOnly = confirmOnly;
        if(TextUtils.isEmpty(content)){
            return;
        }

        // These resets matter for reload: pageCount 0 makes createPageLayout rebuild wholeLayout,
        // and measured false lets the listener run again.
        measured = false;
        linesPerPage = 0;
        pageCount = 0;
        currentPage = 1;
        shownCharPos = 0;
        pageStartOffset = 0;
        hasMoreText = true;

        contentLength = content.length();
        if(pageLayouts != null && !pageLayouts.isEmpty()){
            pageLayouts.clear();
            pageLayouts = null;
        }
        wholeLayout = null;

        LayoutInflater inflater = LayoutInflater.from(activity);
        RelativeLayout dialogRootLayout = (RelativeLayout) inflater.inflate(getResourceId("unisdk_protocol_view", "layout"), null);

        if(protocolManager.getProtocolInfo() != null){
            ProtocolI18n i18n = protocolManager.getProtocolInfo();
            if(!TextUtils.isEmpty(i18n.title)){
                TextView titleTextView = (TextView) dialogRootLayout.findViewById(getResourceId("unisdk_protocol_title_tv","id"));
                titleTextView.setText(i18n.title);
            }

            if(!TextUtils.isEmpty(i18n.confirm)){
                Button confirmButton = (Button)dialogRootLayout.findViewById(getResourceId("unisdk_protocol_confirm_btn","id"));
                confirmButton.setText(i18n.confirm);
            }

            if(!TextUtils.isEmpty(i18n.accept)){
                Button acceptButton = (Button)dialogRootLayout.findViewById(getResourceId( "unisdk_protocol_accept_btn","id"));
                acceptButton.setText(i18n.accept);
            }

            if(!TextUtils.isEmpty(i18n.reject)){
                Button rejectButton = (Button)dialogRootLayout.findViewById(getResourceId("unisdk_protocol_reject_btn","id"));
                rejectButton.setText(i18n.reject);
            }
        }

        // The optional agree line is shown only when the property is exactly "1" and a non-empty
        // text is configured.
        if ("1".equals(SdkMgr.getInst().getPropStr("COMPACT_SHOW_AGREE_LINE"))){
            String agreeStr = SdkMgr.getInst().getPropStr("COMPACT_AGREE_LINE_TEXT");
            if (!TextUtils.isEmpty(agreeStr)){
                TextView agreeTv = (TextView)dialogRootLayout.findViewById(getResourceId("protocol_agree_tv","id"));
                if (agreeTv != null){
                    agreeTv.setVisibility(View.VISIBLE);
                    agreeTv.setText(agreeStr);
                }
            }
        }

        contentView = (ProtocolContentView) dialogRootLayout.findViewById(getResourceId("unisdk_protocol_tv","id"));
        contentView.setDialog(this);

        // Page 1 cannot be laid out here because the view has no size yet; the listener does it
        // just before the first draw.
        ViewTreeObserver observer = contentView.getViewTreeObserver();
        observer.addOnPreDrawListener(new ProtocolPreDrawListener(this));

        pageText = (TextView)dialogRootLayout.findViewById(getResourceId("unisdk_protocol_page_tv","id"));
        leftButton = (ImageView)dialogRootLayout.findViewById(getResourceId("unisdk_protocol_left_btn","id"));
        leftButton.setOnClickListener(this);
        rightButton = (ImageView)dialogRootLayout.findViewById(getResourceId("unisdk_protocol_right_btn","id"));
        rightButton.setOnClickListener(this);

        if(confirmOnly){
            View confirmButtonLayout = dialogRootLayout.findViewById(getResourceId("unisdk_protocol_confirm_ll","id"));
            confirmButtonLayout.setVisibility(View.VISIBLE);
            View acceptLayout = dialogRootLayout.findViewById(getResourceId("unisdk_protocol_accept_ll","id"));
            acceptLayout.setVisibility(View.GONE);
            View rejectLayout = dialogRootLayout.findViewById(getResourceId("unisdk_protocol_reject_ll","id"));
            rejectLayout.setVisibility(View.GONE);
            Button confirmButton = (Button)dialogRootLayout.findViewById(getResourceId("unisdk_protocol_confirm_btn","id"));
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setOnClickListener(this);
        }
        else {
            View confirmButtonLayout = dialogRootLayout.findViewById(getResourceId("unisdk_protocol_confirm_ll","id"));
            confirmButtonLayout.setVisibility(View.GONE);
            View acceptLayout = dialogRootLayout.findViewById(getResourceId("unisdk_protocol_accept_ll","id"));
            acceptLayout.setVisibility(View.VISIBLE);
            View rejectLayout = dialogRootLayout.findViewById(getResourceId("unisdk_protocol_reject_ll","id"));
            rejectLayout.setVisibility(View.VISIBLE);
            Button acceptButton = (Button)dialogRootLayout.findViewById(getResourceId("unisdk_protocol_accept_btn","id"));
            Button rejectButton = (Button)dialogRootLayout.findViewById(getResourceId("unisdk_protocol_reject_btn","id"));
            acceptButton.setVisibility(View.VISIBLE);
            acceptButton.setOnClickListener(this);
            rejectButton.setVisibility(View.VISIBLE);
            rejectButton.setOnClickListener(this);
        }

        dialog = new Dialog(activity,getResourceId("unisdk_protocol_dialog","style"));
        dialog.setContentView(dialogRootLayout);
        // Only the confirm-only dialog can be cancelled; the accept/reject form must be answered
        // through its buttons.
        dialog.setCancelable(confirmOnly);

        Window window = dialog.getWindow();
        dialogLayoutParams = window.getAttributes();

        //按屏幕大小调整dialog的大小
        Display d = activity.getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
        int screenWidth = d.getWidth();
        int screenHeight = d.getHeight();

        UniSdkUtils.i("UniSDK-protocol-dialog",String.format("screenWidth = %d,screenHeight = %d",screenWidth,screenHeight));

        // In landscape the dialog takes 60% of the width and 85% of the height, in portrait the
        // reverse; for 1920x1080 that gives (int) 1152 by (int) 918.
        if(screenWidth >= screenHeight){   /**判断屏幕的长宽，作为dialog宽高的参考值*/
            dialogLayoutParams.width = (int)(screenWidth * 0.6);  //控制dialog的宽度
            dialogLayoutParams.height = (int)(screenHeight * 0.85); //控制dialog的高度
        }else {
            dialogLayoutParams.width = (int)(screenWidth * 0.85);
            dialogLayoutParams.height = (int)(screenHeight * 0.6);
        }

        UniSdkUtils.i("UniSDK-protocol-dialog",String.format("mDialogLayoutParams.width = %d,mDialogLayoutParams.height = %d",dialogLayoutParams.width,dialogLayoutParams.height));

        window.setAttributes(dialogLayoutParams);

        dialog.setOnDismissListener(new ProtocolDismissListener(this));

        // The property is set just before the dialog appears.
        SdkMgr.getInst().setPropInt("USER_COMPACT_OPEN",1);
        dialog.show();
    }

    /**
     * 协议是否显示
     */
    public final boolean isShowing(){
        return dialog != null && dialog.isShowing();
    }

    /**
     * The total reads 0 while pageCount is still unknown.
     */
    final void updatePageText(){
        pageText.setText(currentPage + "/" + pageCount);
    }

    @Override
    public final void onClick(View v){

        // Views are matched by ids resolved at run time, so every branch depends on those resource
        // names existing in the app package.
        int viewId = v.getId();
        if(getResourceId("unisdk_protocol_left_btn", "id") == viewId){
            previousPage();
        }else if(getResourceId("unisdk_protocol_right_btn", "id") == viewId){
            nextPage();
        }else if(getResourceId("unisdk_protocol_confirm_btn", "id") == viewId){

            // Each closing button reports its own code (confirm 0, reject 2, accept 1), dismisses
            // the dialog and then drops the content through release.
            SdkMgr.getInst().protocolFinish(0);
            dialog.dismiss();
            release();

        }else if(getResourceId("unisdk_protocol_reject_btn", "id") == viewId){
            SdkMgr.getInst().protocolFinish(2);
            dialog.dismiss();
            release();
            // The game is killed only after the result has been reported and the dialog closed.
            this.protocolManager.killGame(activity);

        }else if(getResourceId("unisdk_protocol_accept_btn", "id") == viewId){
            SdkMgr.getInst().protocolFinish(1);
            dialog.dismiss();
            release();
            // The acceptance is stored under the uid given to setUid.
            protocolManager.saveConfirmByUid(uid);
        }
    }

    /**
     * Works only while the left arrow is visible, which the code ensures only from page 2 onward.
     * It reads the cached layout and moves pageStartOffset back by that page's length.
     */
    public final void previousPage(){

        if(leftButton.getVisibility() != View.VISIBLE){
            return;
        }

        currentPage--;
        updatePageText();

        StaticLayout layout = null;
        try {
            // A missing page leaves layout null, so the view and offset stay as they were while
            // the counter has already moved.
            layout = pageLayouts.get(currentPage -1);
        }catch (Exception ignored) {
        }

        if(layout != null){
            // The start of page k-1 is the start of page k minus the length of page k-1.
            pageStartOffset -= layout.getText().length();
            contentView.setLayout(layout);
        }

         if(currentPage == 1){
            leftButton.setVisibility(View.INVISIBLE);
        }

        // Leaving the last page brings the right arrow back.
        if(pageCount > 0 && currentPage == pageCount -1){
            rightButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Works only while the right arrow is visible. It reuses a cached page or, past the end of the
     * cache, cuts a new one, then decides whether a further page exists.
     */
    public final void nextPage(){

        if(rightButton.getVisibility() != View.VISIBLE){
            return;
        }

        currentPage++;
        updatePageText();

        StaticLayout pageLayout=null;

        try {
            pageLayout = pageLayouts.get(currentPage -1);
        }catch (IndexOutOfBoundsException e){
            // The index is past the cache exactly when this page has not been built yet, which is
            // the lazy path to createPageLayout.
            pageLayout = createPageLayout();
        }catch (Exception ignored){
        }

        if(pageLayout != null){
            // The length of the page being left must be added before the view is switched, or the
            // offset would use the new page's length.
            pageStartOffset += contentView.getLayout().getText().length();
            contentView.setLayout(pageLayout);
        }

        // With a known page count the last page hides the arrow. Otherwise hasUnshownText decides,
        // and it fixes pageCount when nothing is left.
        if(pageCount > 0){
            if(currentPage == pageCount){
                rightButton.setVisibility(View.INVISIBLE);
            }
        } else {
            // 未知页数的时候才判断是否有更多文字
            hasMoreText = hasUnshownText();
            if (!hasMoreText){
                rightButton.setVisibility(View.INVISIBLE);
            }

        }
        if(currentPage == 2){
            leftButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cuts the next page from shownCharPos and appends it to pageLayouts. It needs textPaint, the
     * view size and pageLayouts from the pre-draw listener. It returns null, leaving pageCount at
     * 0 so a later call retries, when not even one line fits.
     */
    final StaticLayout createPageLayout(){

        if(pageCount == 0){
            wholeLayout = new StaticLayout(content,textPaint,textViewWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
            // This is the line lying at the bottom edge of the view. One is taken off because each
            // page keeps lines up to and including its end line.
            linesPerPage = wholeLayout.getLineForVertical(textViewHeight);
            UniSdkUtils.i("UniSDK-protocol-dialog","pageLine ==== "  + linesPerPage);
            if(linesPerPage > 1){
                linesPerPage--;
            }

            if(linesPerPage <= 0){
                // 有可能字体太大了
                return null;
            }
            // Ceiling division: 21 lines at 10 per page gives 2 pages plus 1 leftover line, so 3.
            pageCount = wholeLayout.getLineCount() / linesPerPage;
            final int remainingLines = wholeLayout.getLineCount() % linesPerPage;
            if(remainingLines != 0){
                pageCount ++;
            }
            final int lastPageStartLine = linesPerPage * (pageCount - 1);
            final int wholeLineEndOffset = wholeLayout.getLineEnd(lastPageStartLine);
            if(wholeLineEndOffset >= contentLength){
                pageCount = pageCount - 1;
            } else {
                // 当最后一行剩余空间过大时，最后一行可能为空
                CharSequence lastTxt = content.subSequence(wholeLineEndOffset, contentLength).toString().replace("\n", "").trim();
                if (TextUtils.isEmpty(lastTxt)){
                    pageCount--;
                }
            }
        }

        final int lineNum = linesPerPage * currentPage;
        int charPosition = -1;
        try {
            charPosition = wholeLayout.getLineEnd(lineNum);
        } catch (Exception ignored) {
        }

        // 如果文字很少，那么charPosition 也会超出范围
        if (charPosition == -1 || charPosition > contentLength){
            charPosition = contentLength;
        }
        // The last page always runs to the end of the text, so nothing after its computed end is
        // lost.
        if(currentPage == pageCount){
            charPosition = contentLength;
        }

        // Page text always starts where the previous page stopped, which keeps the cached pages
        // contiguous.
        final CharSequence pageContent = content.subSequence(shownCharPos, charPosition);
        final StaticLayout l = new StaticLayout(pageContent, textPaint,textViewWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
        pageLayouts.add(l);
        shownCharPos = charPosition;

        return l;
    }

    /**
     * Besides answering, it sets pageCount to currentPage when everything is shown or only
     * whitespace remains, so the counter and arrows treat the current page as the last.
     */
    final boolean hasUnshownText(){

        if(shownCharPos >= contentLength){
            UniSdkUtils.i("UniSDK-protocol-dialog","mShowedLastCharPos =" + shownCharPos);
            pageCount = currentPage;
            return false;
        }

        final CharSequence unShowWholeText = content.subSequence(shownCharPos, contentLength);
        final CharSequence text = unShowWholeText.toString().trim();
        if(TextUtils.isEmpty(text)){
            UniSdkUtils.i("UniSDK-protocol-dialog","unShowWholeText is empty");
            pageCount = currentPage;
            return false;
        }

        return true;
    }

    /**
     * 重新加载内容
     */
    public final void reload(){
        // Rebuilds everything with the last confirmOnly mode.
        if(dialog != null){
            dialog.dismiss();
        }
        show(confirmOnly);
    }

    /**
     * Looks resources up by name in the app package; a name that is not found yields 0.
     */
    private int getResourceId(String name, String type){
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    /**
     * offset is relative to the shown page. Adding pageStartOffset turns it into a position in
     * content; for example offset 5 on a page starting at 300 gives 305.
     */
    public final void openLinkAt(int offset){
        
        if(urlSpans == null || urlSpans.length <= 0){
            return;
        }

        int wholeOff = pageStartOffset + offset;
        UniSdkUtils.i("UniSDK-protocol-dialog","wholeOff  = " + wholeOff);

        if(wholeOff >= contentLength){
            return;
        }

        URLSpan targetSpan = null;

        for (URLSpan span: urlSpans){

            int spanStart = content.getSpanStart(span);
            int spanEnd = content.getSpanEnd(span);

            UniSdkUtils.i("UniSDK-protocol-dialog","spanStart  = " + spanStart);
            UniSdkUtils.i("UniSDK-protocol-dialog","spanEnd  = " + spanEnd);

            // The check includes both ends, and the first matching span in array order wins.
            if(wholeOff >= spanStart && wholeOff <= spanEnd){
                targetSpan = span;
                break;
            }
        }

        if(targetSpan != null){
            final String uri = targetSpan.getURL();
            UniSdkUtils.i("UniSDK-protocol-dialog","url ：" + uri);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            String appPkg = activity.getPackageName();
            // The browser is given the app's package name as its application id.
            intent.putExtra("com.android.browser.application_id", appPkg);
            activity.startActivity(intent);
        }
    }

    /**
     * After this the dialog holds no content, so show returns early until new content is set.
     */
    private void release(){

        contentView = null;
        content = null;
        urlSpans = null;
        if(pageLayouts != null && !pageLayouts.isEmpty()){
            pageLayouts.clear();
            pageLayouts = null;
        }
    }
}
