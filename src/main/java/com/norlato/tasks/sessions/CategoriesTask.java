/*
 * Fetches the categories through the category API and returns them copied into a Result. Unlike
 * its sibling tasks it does not override canExecute, so whether it runs without a login depends on
 * the base class default.
 */
package com.norlato.tasks.sessions;

import com.norlato.api.CategoryApi;
import com.norlato.api.domain.Category;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

import java.util.ArrayList;
import java.util.List;

public class CategoriesTask extends CacheableTask {

    public CategoriesTask() {
        super(Result.class);
    }

    @Override
    protected Object execute() throws NorlaToApiException, NetworkUnreachableException {
        return load();
    }

    @Override
    protected String getName() {
        return "GetCategoriesTask";
    }

    protected Result load() throws NorlaToApiException, NetworkUnreachableException {
        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        return new Result(CategoryApi.getInstance().getCategories(session, distinctId));
    }

    public static final class Result {
        public final List<Category> categories = new ArrayList<>();

        /**
         * Private, so only load can build a Result; the categories are copied into the Result's
         * own list.
         */
        private Result(List<Category> categories) {
            this.categories.addAll(categories);
        }
    }

}
