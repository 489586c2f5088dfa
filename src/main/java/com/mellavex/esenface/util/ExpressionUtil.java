/*
 * Maps bracketed text codes such as "[am]" to emoticon drawables and renders them. imgView and
 * desView are parallel arrays read by index, and each code is its drawable's name in brackets.
 * getExpressionString turns text into a SpannableString with an ImageSpan over each recognised
 * code, using the recursive dealExpression. getExpressonHtml instead replaces each recognised code
 * with an img tag holding the numeric resource id. Both look up the name between the brackets as a
 * drawable of the app package, so a code that names no drawable stays plain text.
 */
package com.mellavex.esenface.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.mellavex.esenface.R;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.util.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionUtil {
    /**
     * 72 entries, in the same order as desView.
     */
    public static int[] imgView = new int[]{
    	R.drawable.am,
    	R.drawable.baiy,
    	R.drawable.bb,
        R.drawable.bq,
        R.drawable.bs,
        R.drawable.cd,
        R.drawable.ch,
        R.drawable.cy,
        R.drawable.dai,
        R.drawable.db,
        R.drawable.dg,
        R.drawable.dx,
        R.drawable.dy,
        R.drawable.fd,
        R.drawable.fendou,
        R.drawable.fn,
        R.drawable.gz,
        R.drawable.hanx,
        R.drawable.hd,
        R.drawable.hq,
        R.drawable.huaix,
        R.drawable.jie,
        R.drawable.jk,
        R.drawable.jy,
        R.drawable.ka,
        R.drawable.kb,
        R.drawable.kel,
        R.drawable.kf,
        R.drawable.kk,
        R.drawable.kuk,
        R.drawable.kun,
        R.drawable.lengh,
        R.drawable.lh,
        R.drawable.ll,
        R.drawable.lw,
        R.drawable.mm,
        R.drawable.ng,
        R.drawable.pch,
        R.drawable.pj,
        R.drawable.pp,
        R.drawable.pz,
        R.drawable.qiang,
        R.drawable.qiao,
        R.drawable.qq,
        R.drawable.ruo,
        R.drawable.sa,
        R.drawable.shl,
        R.drawable.shuai,
        R.drawable.shui,
        R.drawable.tp,
        R.drawable.tuu,
        R.drawable.tx,
        R.drawable.ty,
        R.drawable.wq,
        R.drawable.ws,
        R.drawable.wx,
        R.drawable.xia,
        R.drawable.xin,
        R.drawable.xu,
        R.drawable.yhh,
        R.drawable.yiw,
        R.drawable.yl,
        R.drawable.yun,
        R.drawable.yx,
        R.drawable.zhd,
        R.drawable.zhen,
        R.drawable.zhh,
        R.drawable.zhm,
        R.drawable.zj,
        R.drawable.zk,
        R.drawable.zq,
        R.drawable.zt
    };

    /**
     * Each entry is the bracketed name of the drawable at the same index in imgView;
     * ExpressionHelper's pairing of the two arrays relies on this.
     */
    public static String[] desView = new String[]{
    		"[am]",
            "[baiy]",
            "[bb]",
            "[bq]",
            "[bs]",
            "[cd]",
            "[ch]",
            "[cy]",
            "[dai]",
            "[db]",
            "[dg]",
            "[dx]",
            "[dy]",
            "[fd]",
            "[fendou]",
            "[fn]",
            "[gz]",
            "[hanx]",
            "[hd]",
            "[hq]",
            "[huaix]",
            "[jie]",
            "[jk]",
            "[jy]",
            "[ka]",
            "[kb]",
            "[kel]",
            "[kf]",
            "[kk]",
            "[kuk]",
            "[kun]",
            "[lengh]",
            "[lh]",
            "[ll]",
            "[lw]",
            "[mm]",
            "[ng]",
            "[pch]",
            "[pj]",
            "[pp]",
            "[pz]",
            "[qiang]",
            "[qiao]",
            "[qq]",
            "[ruo]",
            "[sa]",
            "[shl]",
            "[shuai]",
            "[shui]",
            "[tp]",
            "[tuu]",
            "[tx]",
            "[ty]",
            "[wq]",
            "[ws]",
            "[wx]",
            "[xia]",
            "[xin]",
            "[xu]",
            "[yhh]",
            "[yiw]",
            "[yl]",
            "[yun]",
            "[yx]",
            "[zhd]",
            "[zhen]",
            "[zhh]",
            "[zhm]",
            "[zj]",
            "[zk]",
            "[zq]",
            "[zt]"
    };

    /**
     * Finds the first match at or after start whose name resolves to a drawable and spans it. It
     * then recurses from the end of that match and stops its own loop, so each replaced code adds
     * one level of recursion. Example: in "hi[am]" the match covers 2–6 and gets the span; since 6
     * equals the length, no recursive call follows.
     */
    public static void dealExpression(Context context, SpannableString spannableString, Pattern patten, int start)
            throws SecurityException, NoSuchFieldException, NumberFormatException, IllegalArgumentException,
            IllegalAccessException {
        Matcher matcher = patten.matcher(spannableString);
        while (matcher.find()) {
            String key = matcher.group();
            String imgName = key.substring(1, key.length() - 1);
            // Every call rescans from index 0, so matches before start, already handled by an
            // outer call, are skipped here.
            if (matcher.start() < start) {
                continue;
            }
            //返回指定名称的常量
            int resId = context.getResources().getIdentifier(imgName, "drawable", context.getPackageName());
            // getIdentifier returns 0 for an unknown name; such a code is left as text and the
            // search goes on.
            if (resId == 0) {
                continue;
            }
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            ImageSpan imageSpan = new ImageSpan(bitmap);
            int end = matcher.start() + key.length();
            //用ImageSpan去兑换spannableString里希望替换的文本之类的
            spannableString.setSpan(imageSpan, matcher.start(), end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            //如果整个字符串还未验证完，则继续
            if (end < spannableString.length()) {
                dealExpression(context, spannableString,  patten, end);
            }
            // The recursive call has covered the rest of the string, so this level stops.
            break;
        }
    }

    public static SpannableString getExpressionString(Context context, String str) {
        // Matches an opening bracket, one or more characters other than a closing bracket, then a
        // closing bracket.
        String zhengze = "\\[[^\\]]+\\]";
        //ps：不使用HTML，使用SpannableString
        SpannableString spannableString = new SpannableString(str);
        //转换
        Pattern sinaPatten = Pattern.compile(zhengze, Pattern.CASE_INSENSITIVE);
        // Any failure is logged and the string is returned with whatever spans were set before it.
        try {
            dealExpression(context, spannableString, sinaPatten, 0);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
        }
        return spannableString;
    }

    //获取表情性能的html
    public static String getExpressonHtml(Context context, String str) {
        String zhengze = "\\[[^\\]]+\\]";
        Pattern sinaPatten = Pattern.compile(zhengze, Pattern.CASE_INSENSITIVE);
        Matcher matcher = sinaPatten.matcher(str);
        // The matcher scans the original text even though str is reassigned below. String.replace
        // swaps every occurrence of a code at once, so a later repeat of the same code finds
        // nothing left to replace.
        while (matcher.find()) {
            String key = matcher.group();
            String imgName = key.substring(1, key.length() - 1);
            try {
                //返回指定名称的常量
                int iid = context.getResources().getIdentifier(imgName, "drawable", context.getPackageName());
                // An unknown name gives id 0, for which getDrawable throws; the exception is
                // logged and that code stays as text.
                Drawable drawableImg = context.getResources().getDrawable(iid);
                if (drawableImg != null) {
                    str = str.replace(key, "<img src=\"" + iid + "\" />");
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
            }
        }
        return str;
    }
}
