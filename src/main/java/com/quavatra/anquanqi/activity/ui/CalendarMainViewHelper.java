/*
 * Fills the "recommended book" block of a parent view from one BookServer request. When a book
 * arrives, the block is made visible, its cover, title and description are filled in, and two
 * click handlers are attached. Tapping the book opens ReadDetailActivity with the book's URL, and
 * the "more" link switches the main screen's body to page 4.
 */
package com.quavatra.anquanqi.activity.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.activity.RhythmMainActivity;
import com.quavatra.anquanqi.model.HotBookModel;
import com.quavatra.anquanqi.net.BookServer;
import com.quavatra.anquanqi.reader.activity.ReadDetailActivity;
import com.quavatra.anquanqi.view.slideview.SlideBodyView;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.nostra13.universalimageloader.core.ImageLoader;

public class CalendarMainViewHelper {
    //精彩推荐
    public static void getHotbook(View parent) {
        BookServer.getCalendarShowBook(new BookServer.IForumDataListener<HotBookModel>(){
            @Override
            public void onData(HotBookModel data, AVException e){
                // With no data the block is left untouched, and the AVException is not looked at.
                if(data != null){
                    parent.findViewById(R.id.layout_book).setVisibility(View.VISIBLE);
                    TextView  textMoreBook = (TextView) parent.findViewById(R.id.textMoreBook);
                    final RelativeLayout layoutBook = (RelativeLayout) parent.findViewById(R.id.layout2);
                    final ImageView imgBook = (ImageView) parent.findViewById(R.id.imgBook);
                    final TextView tvTitle = (TextView) parent.findViewById(R.id.tvBookTitle);
                    final TextView tvDes = (TextView) parent.findViewById(R.id.tvBookDes);
                    ImageLoader.getInstance().displayImage(data.pic,imgBook);
                    tvTitle.setText(data.title);
                    tvDes.setText(data.des);
                    layoutBook.setOnClickListener(new NoDoubleViewClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            // The reader screen receives only the book's URL, under the
                            // "read_detail_url" key.
                            Intent intent = new Intent(parent.getContext(), ReadDetailActivity.class);
                            intent.putExtra("read_detail_url",data.url);
                            parent.getContext().startActivity(intent);
                        }
                    });
                    textMoreBook.setOnClickListener(new NoDoubleViewClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            // Does nothing unless the main activity instance and its swipe view
                            // both exist.
                            if (RhythmMainActivity._instance != null
                                    && RhythmMainActivity._instance.swipBaseView!=null) {
                                SlideBodyView bodyView = (SlideBodyView) RhythmMainActivity._instance.swipBaseView.getBodyView();
                                bodyView.slideToIndex(4);
                            }
                        }
                    });
                }
            }
        });
    }
}
