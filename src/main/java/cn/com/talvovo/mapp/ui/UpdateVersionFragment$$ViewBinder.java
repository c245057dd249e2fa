/*
 * Binds UpdateVersionFragment's views from its inflated layout. Four fields are set by id, and the
 * cancel and ok buttons both get click listeners that call the fragment's onClick.
 * findRequiredView fails with the quoted field or method name when an id is missing from the
 * layout. unbind clears the four fields but leaves the click listeners on the views.
 */
package cn.com.talvovo.mapp.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.com.talvovo.mapp.R;

public class UpdateVersionFragment$$ViewBinder<T extends UpdateVersionFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.version, "field 'versionView'");
    target.versionView = finder.castView(view, R.id.version, "field 'versionView'");
    view = finder.findRequiredView(source, R.id.content, "field 'content'");
    target.content = finder.castView(view, R.id.content, "field 'content'");
    view = finder.findRequiredView(source, R.id.cancel_btn, "field 'cancelBtn' and method 'onClick'");
    target.cancelBtn = finder.castView(view, R.id.cancel_btn, "field 'cancelBtn'");
    // DebouncingOnClickListener filters out rapid repeat clicks, so a quick double tap calls
    // onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View clickedView
      ) {
        target.onClick(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.line, "field 'line'");
    target.line = view;
    // ok_btn has no field on the target; only its click listener is installed.
    view = finder.findRequiredView(source, R.id.ok_btn, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View clickedView
      ) {
        target.onClick(clickedView);
      }
    });
  }

  @Override public void unbind(T target) {
    target.versionView = null;
    target.content = null;
    target.cancelBtn = null;
    target.line = null;
  }
}
