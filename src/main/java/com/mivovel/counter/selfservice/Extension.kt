package com.mivovel.counter.selfservice

import android.content.Context
import android.graphics.pdf.PdfDocument
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import java.io.File
import java.io.FileOutputStream
import java.util.regex.Pattern

import timber.log.Timber

/**
 * Returns the trimmed input only when it matches a hex color pattern, otherwise "#000000". Longer
 * than 7 chars needs 8 lowercase hex digits, e.g. "#ffaa0000" passes but "#FFAA0000" returns
 * "#000000".
 */
fun checkCodeColor(color: String): String {
    val color = color.trim()
    val pattern = if (color.length > 7) {
        Pattern.compile("#[0-9a-f]{8}")
    } else {
        Pattern.compile("#[0-9a-fA-F]{6}")
    }
    val matcher = pattern.matcher(color)
    val isColor = matcher.matches()

    Timber.d("checkCodeColor extension:  $pattern , $matcher , $isColor , $color")
    return if (isColor) color else "#000000"
}

/**
 * Renders the test layout, laid out to the page's size, onto one page and writes it to
 * Downloads/filename.pdf; exceptions are logged, not rethrown.
 */
fun savePdf(context: Context) {
    val rootView: View =
        LayoutInflater.from(context).inflate(R.layout.layout_print_test, null, false)

    val pdfDocument = PdfDocument()
    // Page is 100 by 50 points, page number 1.
    val pageInfo: PdfDocument.PageInfo = PdfDocument.PageInfo.Builder(100, 50, 1).create()
    val myPage: PdfDocument.Page = pdfDocument.startPage(pageInfo)
    rootView.measure(
        View.MeasureSpec.makeMeasureSpec(pageInfo.pageWidth, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(pageInfo.pageHeight, View.MeasureSpec.EXACTLY)
    )
    rootView.layout(0, 0, rootView.measuredWidth, rootView.measuredHeight)
    rootView.draw(myPage.canvas)
    pdfDocument.finishPage(myPage)

    val mypath: File
    try {
        mypath = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "filename.pdf")

        FileOutputStream(mypath).use { pdfDocument.writeTo(it) }
    } catch (ex: Exception) {
        Timber.d("savePdf: ${ex.message}")
    } finally {
        pdfDocument.close()
    }
}

/**
 * Same path savePdf writes to; the file is not checked for existence.
 */
fun pdf(): File {
    val mypath = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "filename.pdf")
    Timber.d("path.absolutePath : ${mypath.absolutePath} / ${mypath.path}")
    return mypath
}
