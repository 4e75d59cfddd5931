package compose.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.project.LocalProject
import jewel.IconButton
import jewel.getUnit
import jewel.icons.Icon
import jewel.icons.icon.favorite
import jewel.icons.icon.favoriteOutlined

private class FavoriteIconButton(
  private val localProject: LocalProject,
  private val hint: String,
  private val handleAddToFavoritesClick: () -> Unit
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // The filled or outlined icon reflects the project's current favorite flag on each
    // recomposition.
    IconButton(
      if (localProject.favorite) Icon.favorite else Icon.favoriteOutlined,
      getUnit(2),
      getUnit(3),
      hint,
      handleAddToFavoritesClick
    )
  }
}
