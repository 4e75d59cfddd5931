/*
 * Draws the favorite toggle for a local project, showing a filled icon when the project is already
 * a favorite and an outlined one otherwise. Clicking only calls the supplied handler, so the
 * project's favorite flag must be changed elsewhere.
 */
package compose.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.project.LocalProject
import jewel.IconButton
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.Favorite
import jewel.icons.icon.FavoriteOutlined

internal class FavoriteIconButton(
  private val localProject: LocalProject,
  private val hint: String,
  private val handleAddToFavoritesClick: () -> Unit
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    IconButton(
      if (localProject.favorite) Icon.Favorite else Icon.FavoriteOutlined,
      2.unit,
      3.unit,
      hint,
      handleAddToFavoritesClick
    )
  }
}
