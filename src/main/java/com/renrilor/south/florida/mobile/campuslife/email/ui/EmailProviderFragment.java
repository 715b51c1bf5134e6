/*
 * Lists the configured email providers and opens an EmailOauthFragment for the one tapped. With no
 * detail container the sign-in goes into this fragment's own child container and the list is
 * hidden; with one, it goes into the activity's detail container and the first provider is
 * preselected. The child reports back through setRefreshing. That removes the child, then either
 * tells the parent to close when an API key is stored or shows the list again.
 */
package com.renrilor.south.florida.mobile.campuslife.email.ui;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.decor.DividerItemDecoration;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.TabView;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.email.RowListener;
import com.renrilor.south.florida.mobile.campuslife.email.SelectionHost;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailConfig;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailSourceConfig;
import com.renrilor.south.florida.mobile.campuslife.email.store.ApiKeyUtils;
import com.renrilor.south.florida.mobile.campuslife.Util;

import java.util.List;

/**
 * Shows the list of supported provider companies
 */
public class EmailProviderFragment extends AbstractEmailFragment implements View.OnClickListener, SelectionHost {

    /**
     * Taken from getController; receives setRefreshing(false) once an API key exists, and answers
     * getActionHost.
     */
    private SelectionHost parentListener;
    private ProviderAdapter adapter;
    private RecyclerView rv;
    /**
     * Time of the last accepted provider tap, used for the one-second tap filter.
     */
    private long lastClickTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_email_provider, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        parentListener = getController();

        // get the configuration
        EmailConfig config = new EmailConfig();
        // When email is not configured no list is built and adapter stays null, so nothing is
        // preselected.
        if (config.isConfigured()) {
            List<EmailSourceConfig> configs = config.getSources();

            rv = (RecyclerView)view.findViewById(R.id.recyclerView);
            rv.addItemDecoration(new DividerItemDecoration.Builder(getContext()).setDividerDrawable(R.drawable.module_management_divider).build());

            // show the providers, then select the first provider
            adapter = new ProviderAdapter(configs, new RowListener() {
                @Override
                public void onSizeChanged(int newWidth, int newHeight) {

                }

                @Override
                public void onViewAction(View view, int tag) {
                    // The position is kept as the view's tag so the shared onClick can find which
                    // provider was tapped.
                    view.setTag(Integer.valueOf(tag));
                    view.setOnClickListener(EmailProviderFragment.this);
                }
            });
            rv.setAdapter(adapter);
        }
        // Preselection only acts in the two-pane layout; see selectProvider.
        if (adapter != null)
            selectProvider(adapter.getProvider(0));
    }

    private void selectProvider(EmailSourceConfig providerItem) {
        if (getDetailContainer() == null) {
            // only preselect when there is a detail container
            return;
        }
        showOauthFragment(providerItem);
    }

    private void showOauthFragment(final EmailSourceConfig providerItem) {
        EmailOauthFragment oauthFragment = new EmailOauthFragment();
        Bundle args = new Bundle();
        // Uses the key that EmailOauthFragment reads back in onViewCreated.
        args.putByteArray("EmailModuleItem", Util.serialize(providerItem));
        oauthFragment.setArguments(args);

        showFragment(oauthFragment);
    }

    /**
     * The tag "EmailModuleItem" is what setRefreshing looks up later to remove the sign-in
     * fragment.
     */
    private void showFragment(Fragment fragment) {
        View container = getDetailContainer();
        FragmentTransaction tx;
        if (container == null) {
            // no detail container, so hide the list
            rv.setVisibility(View.GONE);
            // Single-pane mode: the list is hidden and the sign-in slides in over it inside this
            // fragment's child container.
            tx = getChildFragmentManager().beginTransaction().
                    setCustomAnimations(R.anim.right_to_left, 0).
                    replace(R.id.email_child_container, fragment, "EmailModuleItem");
        }
        else {
            // show in the detail container
            FragmentActivity act = getActivity();
            // Skips the transaction when the activity is gone or finishing, because its fragment
            // manager can no longer take one.
            if (act == null || act.isFinishing())
                return;
            tx = act.getSupportFragmentManager().beginTransaction().
                    replace(container.getId(), fragment, "EmailModuleItem");
        }
        tx.commitAllowingStateLoss();
    }

    @Override
    public void setRefreshing(boolean refresh) {
        if (isAdded() == false)
            // eat the call from the child fragment
            return;

        // Only the single-pane case puts the sign-in into the child manager, so only there is a
        // child found and removed.
        Fragment child = getChildFragmentManager().findFragmentByTag("EmailModuleItem");
        if (child != null) {
            // came from EmailOAuth fragment
            getChildFragmentManager().beginTransaction().remove(child).commitAllowingStateLoss();
        }
        // ApiKeyUtils.hasApiKey reflects whether EmailOauthFragment.fetchApiKey saved a key during
        // this or an earlier flow.
        if (ApiKeyUtils.hasApiKey()) {
            // OAuth configuration succeeded, let the parent close this screen
            parentListener.setRefreshing(false);
        }
        else {
            // api key didn't succeed, so show the UI again
            rv.setVisibility(View.VISIBLE);
            // Replays the slide-in used when the sign-in appeared, now bringing the list back.
            rv.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_to_left));
        }
    }

    @Override
    public TabView getActionHost() {
        // This fragment has no action host of its own, so it passes the parent's through to
        // children that ask.
        return parentListener.getActionHost();
    }

    @Override
    public void onClick(View v) {
        // Drops taps within one second of the last accepted one. With lastClickTime at 5000 ms, a
        // tap at 5600 is ignored (600 < 1000) and one at 6200 is accepted, which keeps a double
        // tap from stacking two sign-in fragments.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
            return;
        lastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.email_provider_card_view:
                // The tag was set to the row position in onViewAction during bind.
                int position = (Integer)v.getTag();
                EmailSourceConfig service = ((ProviderAdapter)adapter).getProvider(position);
                showOauthFragment(service);
        }
    }


    /**
     * Binds each provider config to a card with its name and a type-specific icon, and hands the
     * card to the RowListener so clicks reach the fragment.
     */
    private static class ProviderAdapter extends RecyclerView.Adapter {
        private List<EmailSourceConfig> providers;
        private RowListener itemListener;

        ProviderAdapter(List<EmailSourceConfig> providers, RowListener itemListener) {
            this.providers = providers;
            this.itemListener = itemListener;
        }

        @Override
        public int getItemCount() {
            return providers.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bind((ProviderViewHolder)holder, position);
        }

        public ProviderAdapter.ProviderViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_email_provider_item, parent, false);
            return new ProviderAdapter.ProviderViewHolder(v);
        }

        public void bind(ProviderAdapter.ProviderViewHolder holder, int position) {
            EmailSourceConfig provider = providers.get(position);
            holder.textView.setText(provider.getName());

            EmailSourceConfig.SourceType type = provider.getType();
            // Only Microsoft, Exchange and Google have icons here; other types keep whatever image
            // the layout or a recycled holder already had.
            if (type == EmailSourceConfig.SourceType.MICROSOFT) {
                holder.imageView.setImageResource(R.drawable.email_provider_microsoft);
            }
            else if (type == EmailSourceConfig.SourceType.EXCHANGE) {
                holder.imageView.setImageResource(R.drawable.email_provider_exchange);
            }
            else if (type == EmailSourceConfig.SourceType.GOOGLE) {
                holder.imageView.setImageResource(R.drawable.email_provider_google);
            }
            if (itemListener != null)
                itemListener.onViewAction(holder.cardView, position);
        }

        EmailSourceConfig getProvider(int position) {
            // Out-of-range positions at or above the size, including position 0 of an empty list,
            // give null instead of an exception.
            if (position >= providers.size())
                return null;
            return providers.get(position);
        }

        /**
         * Caches the card, text, chevron and icon views looked up once when the row layout is
         * inflated.
         */
        static class ProviderViewHolder extends RecyclerView.ViewHolder {
            View cardView;
            TextView textView;
            ImageView chevron;
            ImageView imageView;

            ProviderViewHolder(View v) {
                super(v);
                cardView = v.findViewById(R.id.email_provider_card_view);
                textView = (TextView) v.findViewById(R.id.email_provider_text);
                chevron = (ImageView) v.findViewById(R.id.chevron_right);
                imageView = (ImageView) v.findViewById(R.id.email_provider_image);
            }
        }
    }
}
