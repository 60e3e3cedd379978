/*
 * Shows one cube's users in a RecyclerView. getInstance stores the user list and the cube as Gson
 * JSON strings and the role as an int in the arguments. onCreate reads those arguments, lets any
 * saved state override each value, and parses the JSON back. onSaveInstanceState writes the same
 * three keys. onActivityCreated runs after onCreateView has found the RecyclerView, and it builds
 * the adapter from the parsed values with the hosting CubeUsersActivity as observer.
 */
package com.solnorel.longcube.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnorel.longcube.R;
import com.solnorel.longcube.activity.CubeUsersActivity;
import com.solnorel.longcube.adapter.CubeUsersAdapter;
import com.solnorel.longcube.model.ormlite.Cube;
import com.solnorel.longcube.retrofit.model.User;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

public class CubeUsersFragment extends Fragment {
	/**
	 * These keys are used both for the arguments and for the saved-instance bundle, so each value
	 * can be read from either one.
	 */
	public static final String EXTRA_CUBE_USERS = "extra_cube_users";
	public static final String EXTRA_ROLE = "extra_role";
	public static final String EXTRA_CUBE = "extra_cube";

	private RecyclerView mRecyclerView;
	private CubeUsersActivity mActivity;
	private CubeUsersAdapter mAdapter;

	private List<User> mUsers;
	private int mRole;
	private Cube mCube;

	public static CubeUsersFragment getInstance(List<User> users, int role, Cube cube) {
		CubeUsersFragment f = new CubeUsersFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_CUBE_USERS, new Gson().toJson(users));
		args.putInt(EXTRA_ROLE, role);
		args.putString(EXTRA_CUBE, new Gson().toJson(cube));
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String json = null;
		String cubeString = null;
		// 获取Argument里的Cube Role及Users信息
		Bundle args = getArguments();
		if (args != null) {
			cubeString = args.getString(EXTRA_CUBE);
			mRole = args.getInt(EXTRA_ROLE);
			json = args.getString(EXTRA_CUBE_USERS);
		}
		// 获取SaveInstance里的Role及Users信息
		if (savedInstanceState != null) {
			// The default argument keeps the value read from the arguments when the saved bundle
			// lacks this key.
			cubeString = savedInstanceState.getString(EXTRA_CUBE, cubeString);
			mRole = savedInstanceState.getInt(EXTRA_ROLE, mRole);
			json = savedInstanceState.getString(EXTRA_CUBE_USERS, json);
		}

		mCube = new Gson().fromJson(cubeString, Cube.class);

		User[] users = new Gson().fromJson(json, User[].class);
		// Arrays.asList returns a fixed-size list backed by the array, so the adapter cannot add
		// users to it or remove users from it.
		mUsers = Arrays.asList(users);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA_CUBE_USERS, new Gson().toJson(mUsers));
		outState.putInt(EXTRA_ROLE, mRole);
		outState.putString(EXTRA_CUBE, new Gson().toJson(mCube));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_cube_users, container, false);

		mRecyclerView = ((RecyclerView) rootView.findViewById(R.id.recycler_view));
		// Tells the RecyclerView that changes to its items never change its own size.
		mRecyclerView.setHasFixedSize(true);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 实例化Activity,及创建Adapter
		mActivity = ((CubeUsersActivity) getActivity());
		mAdapter = new CubeUsersAdapter(mActivity, mUsers, mRole, mCube);
		// The host activity must be a CubeUsersActivity, or this cast throws ClassCastException.
		mAdapter.setObserver((CubeUsersActivity) getActivity());

		mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
		mRecyclerView.setAdapter(mAdapter);
	}

	/**
	 * Returns null until onActivityCreated has run.
	 */
	public CubeUsersAdapter getAdapter() {
		return mAdapter;
	}
}
