/*
 * Binds the views of R.layout.fragment_netstatus to typed final fields, so callers can reach them
 * without repeated lookups. A caller either inflates the layout through one of the two inflate
 * overloads, which both end in bind, or passes an already inflated root straight to bind. bind
 * looks up all 44 child views in a fixed order and only then calls the private constructor. An
 * instance therefore exists only when every view was found and the root is a ConstraintLayout. The
 * first ID with no matching view aborts binding with a NullPointerException naming that resource,
 * and no partial instance is ever returned.
 */
package com.jallanix.sail.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jallanix.sail.R;

/**
 * {@link androidx.viewbinding.ViewBinding ViewBinding}の実装クラス
 *
 * <p>レイアウトファイル{@code R.layout.fragment_netstatus}用
 *
 * @see #inflate(LayoutInflater)
 * @see #inflate(LayoutInflater, ViewGroup, boolean)
 * @see #bind(View)
 */
public final class FragmentNetstatusBinding implements ViewBinding {
  /** このバインディングのルートビュー */
  @NonNull private final ConstraintLayout rootView;

  /** ID: {@code R.id.card_baidu} */
  @NonNull public final LinearLayout cardBaidu;

  /** ID: {@code R.id.card_chatgpt} */
  @NonNull public final LinearLayout cardChatgpt;

  /** ID: {@code R.id.card_claude_code} */
  @NonNull public final LinearLayout cardClaudeCode;

  /** ID: {@code R.id.card_feedback} */
  @NonNull public final LinearLayout cardFeedback;

  /** ID: {@code R.id.card_gmail} */
  @NonNull public final LinearLayout cardGmail;

  /** ID: {@code R.id.card_innersys} */
  @NonNull public final LinearLayout cardInnersys;

  /** ID: {@code R.id.card_kn_chat} */
  @NonNull public final LinearLayout cardKnChat;

  /** ID: {@code R.id.card_kn_workspace} */
  @NonNull public final LinearLayout cardKnWorkspace;

  /** ID: {@code R.id.card_manus} */
  @NonNull public final LinearLayout cardManus;

  /** ID: {@code R.id.card_network_diagnosis} */
  @NonNull public final LinearLayout cardNetworkDiagnosis;

  /** ID: {@code R.id.iv_baidu} */
  @NonNull public final ImageView ivBaidu;

  /** ID: {@code R.id.iv_baidu_icon} */
  @NonNull public final ImageView ivBaiduIcon;

  /** ID: {@code R.id.iv_chatgpt} */
  @NonNull public final ImageView ivChatgpt;

  /** ID: {@code R.id.iv_chatgpt_icon} */
  @NonNull public final ImageView ivChatgptIcon;

  /** ID: {@code R.id.iv_claude_code} */
  @NonNull public final ImageView ivClaudeCode;

  /** ID: {@code R.id.iv_claude_code_icon} */
  @NonNull public final ImageView ivClaudeCodeIcon;

  /** ID: {@code R.id.iv_gmail} */
  @NonNull public final ImageView ivGmail;

  /** ID: {@code R.id.iv_gmail_icon} */
  @NonNull public final ImageView ivGmailIcon;

  /** ID: {@code R.id.iv_innersys} */
  @NonNull public final ImageView ivInnersys;

  /** ID: {@code R.id.iv_innersys_icon} */
  @NonNull public final ImageView ivInnersysIcon;

  /** ID: {@code R.id.iv_kn_chat} */
  @NonNull public final ImageView ivKnChat;

  /** ID: {@code R.id.iv_kn_chat_icon} */
  @NonNull public final ImageView ivKnChatIcon;

  /** ID: {@code R.id.iv_kn_workspace} */
  @NonNull public final ImageView ivKnWorkspace;

  /** ID: {@code R.id.iv_kn_workspace_icon} */
  @NonNull public final ImageView ivKnWorkspaceIcon;

  /** ID: {@code R.id.iv_manus} */
  @NonNull public final ImageView ivManus;

  /** ID: {@code R.id.iv_manus_icon} */
  @NonNull public final ImageView ivManusIcon;

  /** ID: {@code R.id.tv_baidu_name} */
  @NonNull public final TextView tvBaiduName;

  /** ID: {@code R.id.tv_baidu_time} */
  @NonNull public final TextView tvBaiduTime;

  /** ID: {@code R.id.tv_chatgpt_name} */
  @NonNull public final TextView tvChatgptName;

  /** ID: {@code R.id.tv_chatgpt_time} */
  @NonNull public final TextView tvChatgptTime;

  /** ID: {@code R.id.tv_claude_code_name} */
  @NonNull public final TextView tvClaudeCodeName;

  /** ID: {@code R.id.tv_claude_code_time} */
  @NonNull public final TextView tvClaudeCodeTime;

  /** ID: {@code R.id.tv_gmail_name} */
  @NonNull public final TextView tvGmailName;

  /** ID: {@code R.id.tv_gmail_time} */
  @NonNull public final TextView tvGmailTime;

  /** ID: {@code R.id.tv_innersys_name} */
  @NonNull public final TextView tvInnersysName;

  /** ID: {@code R.id.tv_innersys_time} */
  @NonNull public final TextView tvInnersysTime;

  /** ID: {@code R.id.tv_kn_chat_name} */
  @NonNull public final TextView tvKnChatName;

  /** ID: {@code R.id.tv_kn_chat_time} */
  @NonNull public final TextView tvKnChatTime;

  /** ID: {@code R.id.tv_kn_workspace_name} */
  @NonNull public final TextView tvKnWorkspaceName;

  /** ID: {@code R.id.tv_kn_workspace_time} */
  @NonNull public final TextView tvKnWorkspaceTime;

  /** ID: {@code R.id.tv_manus_name} */
  @NonNull public final TextView tvManusName;

  /** ID: {@code R.id.tv_manus_time} */
  @NonNull public final TextView tvManusTime;

  /** ID: {@code R.id.tv_netstatus_title} */
  @NonNull public final TextView tvNetstatusTitle;

  /** ID: {@code R.id.tvbtn_benchmark} */
  @NonNull public final TextView tvbtnBenchmark;

  private FragmentNetstatusBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout cardBaidu, @NonNull LinearLayout cardChatgpt,
      @NonNull LinearLayout cardClaudeCode, @NonNull LinearLayout cardFeedback,
      @NonNull LinearLayout cardGmail, @NonNull LinearLayout cardInnersys,
      @NonNull LinearLayout cardKnChat, @NonNull LinearLayout cardKnWorkspace,
      @NonNull LinearLayout cardManus, @NonNull LinearLayout cardNetworkDiagnosis,
      @NonNull ImageView ivBaidu, @NonNull ImageView ivBaiduIcon, @NonNull ImageView ivChatgpt,
      @NonNull ImageView ivChatgptIcon, @NonNull ImageView ivClaudeCode,
      @NonNull ImageView ivClaudeCodeIcon, @NonNull ImageView ivGmail,
      @NonNull ImageView ivGmailIcon, @NonNull ImageView ivInnersys,
      @NonNull ImageView ivInnersysIcon, @NonNull ImageView ivKnChat,
      @NonNull ImageView ivKnChatIcon, @NonNull ImageView ivKnWorkspace,
      @NonNull ImageView ivKnWorkspaceIcon, @NonNull ImageView ivManus,
      @NonNull ImageView ivManusIcon, @NonNull TextView tvBaiduName,
      @NonNull TextView tvBaiduTime, @NonNull TextView tvChatgptName, @NonNull TextView tvChatgptTime,
      @NonNull TextView tvClaudeCodeName, @NonNull TextView tvClaudeCodeTime,
      @NonNull TextView tvGmailName, @NonNull TextView tvGmailTime, @NonNull TextView tvInnersysName,
      @NonNull TextView tvInnersysTime, @NonNull TextView tvKnChatName,
      @NonNull TextView tvKnChatTime, @NonNull TextView tvKnWorkspaceName,
      @NonNull TextView tvKnWorkspaceTime, @NonNull TextView tvManusName,
      @NonNull TextView tvManusTime, @NonNull TextView tvNetstatusTitle,
      @NonNull TextView tvbtnBenchmark) {
    // Each view is stored by reference, so the fields point into the live hierarchy under
    // rootView, and text or visibility set through them changes what that hierarchy shows.
    this.rootView = rootView;
    this.cardBaidu = cardBaidu;
    this.cardChatgpt = cardChatgpt;
    this.cardClaudeCode = cardClaudeCode;
    this.cardFeedback = cardFeedback;
    this.cardGmail = cardGmail;
    this.cardInnersys = cardInnersys;
    this.cardKnChat = cardKnChat;
    this.cardKnWorkspace = cardKnWorkspace;
    this.cardManus = cardManus;
    this.cardNetworkDiagnosis = cardNetworkDiagnosis;
    this.ivBaidu = ivBaidu;
    this.ivBaiduIcon = ivBaiduIcon;
    this.ivChatgpt = ivChatgpt;
    this.ivChatgptIcon = ivChatgptIcon;
    this.ivClaudeCode = ivClaudeCode;
    this.ivClaudeCodeIcon = ivClaudeCodeIcon;
    this.ivGmail = ivGmail;
    this.ivGmailIcon = ivGmailIcon;
    this.ivInnersys = ivInnersys;
    this.ivInnersysIcon = ivInnersysIcon;
    this.ivKnChat = ivKnChat;
    this.ivKnChatIcon = ivKnChatIcon;
    this.ivKnWorkspace = ivKnWorkspace;
    this.ivKnWorkspaceIcon = ivKnWorkspaceIcon;
    this.ivManus = ivManus;
    this.ivManusIcon = ivManusIcon;
    this.tvBaiduName = tvBaiduName;
    this.tvBaiduTime = tvBaiduTime;
    this.tvChatgptName = tvChatgptName;
    this.tvChatgptTime = tvChatgptTime;
    this.tvClaudeCodeName = tvClaudeCodeName;
    this.tvClaudeCodeTime = tvClaudeCodeTime;
    this.tvGmailName = tvGmailName;
    this.tvGmailTime = tvGmailTime;
    this.tvInnersysName = tvInnersysName;
    this.tvInnersysTime = tvInnersysTime;
    this.tvKnChatName = tvKnChatName;
    this.tvKnChatTime = tvKnChatTime;
    this.tvKnWorkspaceName = tvKnWorkspaceName;
    this.tvKnWorkspaceTime = tvKnWorkspaceTime;
    this.tvManusName = tvManusName;
    this.tvManusTime = tvManusTime;
    this.tvNetstatusTitle = tvNetstatusTitle;
    this.tvbtnBenchmark = tvbtnBenchmark;
  }

  /**
   * Returns the same root object that bind received. The covariant return type ConstraintLayout
   * lets callers use layout-specific API without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * このクラスからレイアウトを展開します。
   *
   * @param inflater このクラスのレイアウトを展開する{@linkplain LayoutInflater inflater}
   * @return バインドされたフィールドと階層を持つ新しいインスタンス
   */
  @NonNull
  public static FragmentNetstatusBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent with attachToParent false. The root is inflated without a parent to
    // derive layout params from and is returned detached, so the caller must add it to a hierarchy
    // itself.
    return inflate(inflater, null, false);
  }

  /**
   * このクラスから新しいレイアウトを展開し、指定された親にオプションでアタッチします。
   *
   * @param inflater このクラスのレイアウトを展開する{@linkplain LayoutInflater inflater}
   * @param parent 展開するレイアウトの親
   * @param attachToParent {@code true}の場合、新しいレイアウトを{@code parent}にアタッチします
   * @return バインドされたフィールドと階層を持つ新しいインスタンス
   */
  @NonNull
  public static FragmentNetstatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is handed to the inflater only for layout-param resolution; attachToRoot is
    // always false here. That makes the inflater return the layout root itself rather than the
    // parent, which keeps root pointing at the view that bind expects, while attaching is done
    // below instead.
    View root = inflater.inflate(R.layout.fragment_netstatus, parent, false);
    // When attachToParent is true the parent must be non-null, because addView is called on it
    // directly. A null parent with true throws NullPointerException here, before any binding
    // happens.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any attach, so if a child view is missing, the exception is thrown
    // while the root already sits in parent.
    return bind(root);
  }

  /**
   * 指定された{@code view}からバインドされたフィールドを建てます。 {@code view}がこのクラスのレイアウトと一致しない場合、{@link
   * NullPointerException}がスローされます。
   *
   * @param rootView バインドするレイアウトのルートビュー
   * @return バインドされたフィールドと階層を持つ新しいインスタンス
   */
  @NonNull
  public static FragmentNetstatusBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so its last value survives the break. After a break, id
    // names exactly the view that was missing.
    int id;
    // The labeled block is a single exit for every failed lookup: any break missingId jumps past
    // the return to the error code below, so the constructor runs only when all 44 lookups
    // succeed. The label and the String variable below share the name missingId, which Java allows
    // because labels and local variables are separate namespaces.
    missingId: {
      // Setting id before the lookup, not after, is what lets the error path name this view if it
      // turns out to be absent.
      id = R.id.card_baidu;
      // findChildViewById searches the views below rootView for the ID and takes its return type
      // from the assignment target. A view that has this ID but another class fails here with
      // ClassCastException rather than taking the missing-view path.
      LinearLayout cardBaidu = ViewBindings.findChildViewById(rootView, id);
      // Null means no view under rootView has this ID. The first such miss ends the search, so
      // later IDs are not checked and the error reports only this one.
      if (cardBaidu == null) {
        break missingId;
      }

      id = R.id.card_chatgpt;
      LinearLayout cardChatgpt = ViewBindings.findChildViewById(rootView, id);
      if (cardChatgpt == null) {
        break missingId;
      }

      id = R.id.card_claude_code;
      LinearLayout cardClaudeCode = ViewBindings.findChildViewById(rootView, id);
      if (cardClaudeCode == null) {
        break missingId;
      }

      // The card IDs are checked in the same order as the constructor's parameters. A new view
      // should be looked up, passed and assigned at matching positions in all three places.
      id = R.id.card_feedback;
      LinearLayout cardFeedback = ViewBindings.findChildViewById(rootView, id);
      if (cardFeedback == null) {
        break missingId;
      }

      id = R.id.card_gmail;
      LinearLayout cardGmail = ViewBindings.findChildViewById(rootView, id);
      if (cardGmail == null) {
        break missingId;
      }

      id = R.id.card_innersys;
      LinearLayout cardInnersys = ViewBindings.findChildViewById(rootView, id);
      if (cardInnersys == null) {
        break missingId;
      }

      id = R.id.card_kn_chat;
      LinearLayout cardKnChat = ViewBindings.findChildViewById(rootView, id);
      if (cardKnChat == null) {
        break missingId;
      }

      id = R.id.card_kn_workspace;
      LinearLayout cardKnWorkspace = ViewBindings.findChildViewById(rootView, id);
      if (cardKnWorkspace == null) {
        break missingId;
      }

      id = R.id.card_manus;
      LinearLayout cardManus = ViewBindings.findChildViewById(rootView, id);
      if (cardManus == null) {
        break missingId;
      }

      id = R.id.card_network_diagnosis;
      LinearLayout cardNetworkDiagnosis = ViewBindings.findChildViewById(rootView, id);
      if (cardNetworkDiagnosis == null) {
        break missingId;
      }

      // The ImageView lookups follow the ten LinearLayout cards. Because every view must be
      // present for an instance to be built, the order of checks only decides which ID is reported
      // when several are missing.
      id = R.id.iv_baidu;
      ImageView ivBaidu = ViewBindings.findChildViewById(rootView, id);
      if (ivBaidu == null) {
        break missingId;
      }

      id = R.id.iv_baidu_icon;
      ImageView ivBaiduIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivBaiduIcon == null) {
        break missingId;
      }

      id = R.id.iv_chatgpt;
      ImageView ivChatgpt = ViewBindings.findChildViewById(rootView, id);
      if (ivChatgpt == null) {
        break missingId;
      }

      id = R.id.iv_chatgpt_icon;
      ImageView ivChatgptIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivChatgptIcon == null) {
        break missingId;
      }

      id = R.id.iv_claude_code;
      ImageView ivClaudeCode = ViewBindings.findChildViewById(rootView, id);
      if (ivClaudeCode == null) {
        break missingId;
      }

      id = R.id.iv_claude_code_icon;
      ImageView ivClaudeCodeIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivClaudeCodeIcon == null) {
        break missingId;
      }

      id = R.id.iv_gmail;
      ImageView ivGmail = ViewBindings.findChildViewById(rootView, id);
      if (ivGmail == null) {
        break missingId;
      }

      id = R.id.iv_gmail_icon;
      ImageView ivGmailIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivGmailIcon == null) {
        break missingId;
      }

      id = R.id.iv_innersys;
      ImageView ivInnersys = ViewBindings.findChildViewById(rootView, id);
      if (ivInnersys == null) {
        break missingId;
      }

      id = R.id.iv_innersys_icon;
      ImageView ivInnersysIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivInnersysIcon == null) {
        break missingId;
      }

      id = R.id.iv_kn_chat;
      ImageView ivKnChat = ViewBindings.findChildViewById(rootView, id);
      if (ivKnChat == null) {
        break missingId;
      }

      id = R.id.iv_kn_chat_icon;
      ImageView ivKnChatIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivKnChatIcon == null) {
        break missingId;
      }

      id = R.id.iv_kn_workspace;
      ImageView ivKnWorkspace = ViewBindings.findChildViewById(rootView, id);
      if (ivKnWorkspace == null) {
        break missingId;
      }

      id = R.id.iv_kn_workspace_icon;
      ImageView ivKnWorkspaceIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivKnWorkspaceIcon == null) {
        break missingId;
      }

      id = R.id.iv_manus;
      ImageView ivManus = ViewBindings.findChildViewById(rootView, id);
      if (ivManus == null) {
        break missingId;
      }

      id = R.id.iv_manus_icon;
      ImageView ivManusIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivManusIcon == null) {
        break missingId;
      }

      // The TextView lookups cover a name view and a time view for each of the eight card prefixes
      // that also have two ImageViews. The card_feedback and card_network_diagnosis prefixes have
      // neither.
      id = R.id.tv_baidu_name;
      TextView tvBaiduName = ViewBindings.findChildViewById(rootView, id);
      if (tvBaiduName == null) {
        break missingId;
      }

      id = R.id.tv_baidu_time;
      TextView tvBaiduTime = ViewBindings.findChildViewById(rootView, id);
      if (tvBaiduTime == null) {
        break missingId;
      }

      id = R.id.tv_chatgpt_name;
      TextView tvChatgptName = ViewBindings.findChildViewById(rootView, id);
      if (tvChatgptName == null) {
        break missingId;
      }

      id = R.id.tv_chatgpt_time;
      TextView tvChatgptTime = ViewBindings.findChildViewById(rootView, id);
      if (tvChatgptTime == null) {
        break missingId;
      }

      id = R.id.tv_claude_code_name;
      TextView tvClaudeCodeName = ViewBindings.findChildViewById(rootView, id);
      if (tvClaudeCodeName == null) {
        break missingId;
      }

      id = R.id.tv_claude_code_time;
      TextView tvClaudeCodeTime = ViewBindings.findChildViewById(rootView, id);
      if (tvClaudeCodeTime == null) {
        break missingId;
      }

      id = R.id.tv_gmail_name;
      TextView tvGmailName = ViewBindings.findChildViewById(rootView, id);
      if (tvGmailName == null) {
        break missingId;
      }

      id = R.id.tv_gmail_time;
      TextView tvGmailTime = ViewBindings.findChildViewById(rootView, id);
      if (tvGmailTime == null) {
        break missingId;
      }

      id = R.id.tv_innersys_name;
      TextView tvInnersysName = ViewBindings.findChildViewById(rootView, id);
      if (tvInnersysName == null) {
        break missingId;
      }

      id = R.id.tv_innersys_time;
      TextView tvInnersysTime = ViewBindings.findChildViewById(rootView, id);
      if (tvInnersysTime == null) {
        break missingId;
      }

      id = R.id.tv_kn_chat_name;
      TextView tvKnChatName = ViewBindings.findChildViewById(rootView, id);
      if (tvKnChatName == null) {
        break missingId;
      }

      id = R.id.tv_kn_chat_time;
      TextView tvKnChatTime = ViewBindings.findChildViewById(rootView, id);
      if (tvKnChatTime == null) {
        break missingId;
      }

      id = R.id.tv_kn_workspace_name;
      TextView tvKnWorkspaceName = ViewBindings.findChildViewById(rootView, id);
      if (tvKnWorkspaceName == null) {
        break missingId;
      }

      id = R.id.tv_kn_workspace_time;
      TextView tvKnWorkspaceTime = ViewBindings.findChildViewById(rootView, id);
      if (tvKnWorkspaceTime == null) {
        break missingId;
      }

      id = R.id.tv_manus_name;
      TextView tvManusName = ViewBindings.findChildViewById(rootView, id);
      if (tvManusName == null) {
        break missingId;
      }

      id = R.id.tv_manus_time;
      TextView tvManusTime = ViewBindings.findChildViewById(rootView, id);
      if (tvManusTime == null) {
        break missingId;
      }

      // The title and benchmark views belong to no card prefix and are looked up last, after the
      // sixteen prefixed TextViews.
      id = R.id.tv_netstatus_title;
      TextView tvNetstatusTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNetstatusTitle == null) {
        break missingId;
      }

      // Last lookup: reaching the return below means all 44 child views were found.
      id = R.id.tvbtn_benchmark;
      TextView tvbtnBenchmark = ViewBindings.findChildViewById(rootView, id);
      if (tvbtnBenchmark == null) {
        break missingId;
      }

      // The cast to ConstraintLayout runs only after every child lookup has succeeded. A root of
      // another type that still has every ID therefore fails here with ClassCastException instead
      // of the NullPointerException path.
      return new FragmentNetstatusBinding((ConstraintLayout) rootView, cardBaidu, cardChatgpt,
          cardClaudeCode, cardFeedback, cardGmail, cardInnersys, cardKnChat, cardKnWorkspace,
          cardManus, cardNetworkDiagnosis, ivBaidu, ivBaiduIcon, ivChatgpt, ivChatgptIcon,
          ivClaudeCode, ivClaudeCodeIcon, ivGmail, ivGmailIcon, ivInnersys, ivInnersysIcon, ivKnChat,
          ivKnChatIcon, ivKnWorkspace, ivKnWorkspaceIcon, ivManus, ivManusIcon, tvBaiduName,
          tvBaiduTime, tvChatgptName, tvChatgptTime, tvClaudeCodeName, tvClaudeCodeTime,
          tvGmailName, tvGmailTime, tvInnersysName, tvInnersysTime, tvKnChatName, tvKnChatTime,
          tvKnWorkspaceName, tvKnWorkspaceTime, tvManusName, tvManusTime, tvNetstatusTitle,
          tvbtnBenchmark);
    }
    // Reached only through a break, so id holds the first missing ID. getResourceName turns it
    // into a package:type/entry string; for example, a missing card_baidu yields
    // com.jallanix.sail:id/card_baidu.
    String missingId = rootView.getResources().getResourceName(id);
    // The message reads, for example, "Missing required view with ID:
    // com.jallanix.sail:id/card_baidu". Binding a layout that lacks any required view always ends
    // here rather than producing an instance with null fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
