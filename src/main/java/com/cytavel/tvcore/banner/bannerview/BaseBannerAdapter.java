package com.cytavel.tvcore.banner.bannerview;

/**
 * Builds the banner's pages: each page inflates getLayoutId and is filled by bindData.
 */
public abstract class BaseBannerAdapter<T> {

    protected abstract void bindData(BaseViewHolder<T> holder, T data, int position, int pageSize);

    public abstract int getLayoutId(int viewType);
}
