/*
 * Merged binding mapper whose constructor registers the app package's own DataBinderMapperImpl, so
 * binding lookups for the app's layouts are handed to it.
 */
package androidx.databinding;

/**
 * What the data-binding compiler generates for an app: the merged mapper that DataBindingUtil loads,
 * holding the app's own mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.selrelio.justvideodownload.DataBinderMapperImpl());
    }
}
