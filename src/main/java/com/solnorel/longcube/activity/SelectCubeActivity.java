/*
 * Lets the user pick one of their cubes to receive a post whose text and uploaded file ids arrive
 * in the intent. The cube list is fetched once in onCreate, and the search box filters it into
 * shownCubes, which the row listener indexes. Confirming a row creates the post in that cube and
 * returns RESULT_OK, which PostActivity takes to mean the post is done. Leaving any other way ends
 * with the default cancelled result.
 */
package com.solnorel.longcube.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.R;
import com.solnorel.longcube.adapter.CubeAdapter;
import com.solnorel.longcube.adapter.OnClickListener;
import com.solnorel.longcube.model.ormlite.Cube;
import com.solnorel.longcube.retrofit.HttpCallback;
import com.solnorel.longcube.retrofit.model.CreatePost;
import com.solnorel.longcube.retrofit.model.CreatePostResponse;
import com.solnorel.longcube.retrofit.model.CubeListResponse;
import com.solnorel.longcube.retrofit.model.FileItem;
import com.solnorel.longcube.retrofit.model.UserCube;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.List;

import retrofit.client.Response;

public class SelectCubeActivity extends BaseActivity {
  public static final String EXTRA_TEXT = "extra_text";
  public static final String EXTRA_IMAGE = "extra_image";
  private RecyclerView mRecyclerView;
  private CubeAdapter cubeAdapter;
  private List<Cube> cubes;
  /**
   * The cubes the adapter shows, filtered or not; row positions index this list.
   */
  private List<Cube> shownCubes;
  private TextView mEmptyView;
  /**
   * Post text from PostActivity, sent unchanged with the chosen cube.
   */
  private String text;

  /**
   * File ids decoded from the JSON in EXTRA_IMAGE. This is null when the extra is absent, as for a
   * text-only post.
   */
  private List<FileItem> photos;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_select_cube);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(R.string.select);
    toolbar.setNavigationIcon(R.drawable.ic_up);
    setSupportActionBar(toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    text = getIntent().getStringExtra(EXTRA_TEXT);
    // The anonymous TypeToken subclass keeps the generic List<FileItem> type so Gson builds
    // FileItem elements.
    photos = new Gson().fromJson(getIntent().getStringExtra(EXTRA_IMAGE),
        new TypeToken<List<FileItem>>() {
        }.getType());

    mEmptyView = (TextView) findViewById(R.id.empty_view);
    mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    mRecyclerView.setHasFixedSize(true);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    cubeAdapter = new CubeAdapter(this, rowOnClickListener);
    mRecyclerView.setAdapter(cubeAdapter);

    // Asks for the cubes in which the user is creator, administrator, member or follower.
    LongCubeApplication.getRestClient().getCubeService().userCubeList(
        new UserCube(Arrays.asList(new Integer[] {BaseConstants.UserRole.creator,
            BaseConstants.UserRole.administrator, BaseConstants.UserRole.member, BaseConstants.UserRole.follower}), 1),
        new HttpCallback<CubeListResponse>(this) {

          @Override
          public void onResultSuccess(CubeListResponse cubeListResponse, Response response) {
            cubes = cubeListResponse.cubes;
            // Until the first search, the shown list is the full list, so row positions map
            // straight into it.
            shownCubes = cubes;
            cubeAdapter.updateData(cubes);
            // An empty answer swaps the list for the empty view.
            if (cubes.size() == 0) {
              mRecyclerView.setVisibility(View.GONE);
              mEmptyView.setVisibility(View.VISIBLE);
            } else {
              mRecyclerView.setVisibility(View.VISIBLE);
              mEmptyView.setVisibility(View.GONE);
            }
          }
        });
  }

  private OnClickListener rowOnClickListener = new OnClickListener() {

    @Override
    public void onClick(View view, int position) {
      // Position indexes shownCubes, not cubes, so after filtering a tap picks the cube of the
      // filtered row.
      final Cube cube = shownCubes.get(position);
      new AlertDialog.Builder(SelectCubeActivity.this).setTitle(R.string.send_to)
          .setMessage(cube.name).setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The post is sent only after the dialog is confirmed. Cancel does nothing and the
              // list stays open.
              LongCubeApplication.getRestClient().getPostService()
                  .createPost(new CreatePost(cube.cubeId, "title", text, photos),
                      new HttpCallback<CreatePostResponse>(SelectCubeActivity.this) {
                        @Override
                        public void onResultSuccess(CreatePostResponse createPostResponse, Response response) {
                          // RESULT_OK makes PostActivity finish as well.
                          setResult(RESULT_OK);
                          finish();
                        }
                      });
            }
          }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        }
      }).show();

    }
  };

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_select_cube, menu);

    MenuItem searchItem = menu.findItem(R.id.menu_search);
    if (searchItem != null) {
      SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
      SearchView search = (SearchView) searchItem.getActionView();
      search.setSearchableInfo(searchManager.
          getSearchableInfo(getComponentName()));

      search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
          return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
          // Filtering always starts from the full list, so deleting characters widens the results
          // again. Before the list has arrived there is nothing to filter.
          if (cubes == null) {
            return false;
          }
          // The adapter's searchQuery picks the matches. The result becomes both the shown rows
          // and the list that row taps index.
          List<Cube> searchCube = cubeAdapter.searchQuery(cubes, s);
          shownCubes = searchCube;
          cubeAdapter.updateData(searchCube);
          if (searchCube.size() == 0) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
          } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
          }

          // Returning false leaves the default handling to the SearchView.
          return false;
        }
      });
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here. The action bar will
    // automatically handle clicks on the Home/Up button, so long
    // as you specify a parent activity in AndroidManifest.xml.
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == R.id.action_settings) {
      // The settings item is consumed without any action.
      return true;
    }

    return super.onOptionsItemSelected(item);
  }
}
