/*
 * Asset task service that adds nothing to BackgroundTaskService.
 */
package com.norlato.storage.assets;

import com.norlato.tasks.BackgroundTaskService;

public class AssetsTaskService extends BackgroundTaskService
{
}
